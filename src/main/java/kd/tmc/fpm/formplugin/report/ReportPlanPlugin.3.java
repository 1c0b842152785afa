package kd.tmc.fpm.formplugin.report;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.CleanCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;

/** 
 * @Description 报表详情插件
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {

    public void cleanCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = new CleanCellUpdateGenerator(false).generatorChain(getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    protected String getSpreadKey() {
        return "spreadap";
    }

    public void showErrMessage(List<String> errMessageList) {
        if(!CollectionUtils.isEmpty(errMessageList)){
            // Several messages are joined with newlines into one dialog. A single message becomes
            // a notification, and null or empty shows nothing.
            if(errMessageList.size() > 1){
                getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> a+'\n'+b).orElse(""), MessageTypes.Default);
            }else if(errMessageList.size() == 1){
                getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "openfilter"://展开/收起过滤
                Label label = getView().getControl("openfilter");
                String openFilter = getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤","ReportPlanSumPlugin_4","tmc-fpm-formplugin",new Object[0]);
                String close = ResManager.loadKDString("收起过滤","ReportPlanSumPlugin_5","tmc-fpm-formplugin",new Object[0]);
                // The cache holds the label text currently shown. When it is empty the filter
                // counts as collapsed, so the first click expands it. The comparison relies on
                // loadKDString returning the same text on each request.
                if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter)) {
                    openFilter = close;
                    getView().setVisible(true, new String[]{"filterflex"});
                }else {
                    openFilter = open;
                    getView().setVisible(false, new String[]{"filterflex"});
                }
                label.setText(openFilter);
                getView().getPageCache().put("open_filter", openFilter);
            default:
                break;
        }
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        List<Integer> rows = (List<Integer>) event.getParams();
        // Row 0 is the header row, and the prompt warns that it will not be deleted.
        String tipMsg = rows.contains(0) ? ResManager.loadKDString("(标头行不删除)","ReportPlanPlugin_14","tmc-fpm-formplugin",new Object[0]) : "";
        // The event is kept under "deleterows" so the confirm callback with the same id can
        // recover the rows to delete.
        getView().getPageCache().put("deleterows", FpmSerializeUtil.serialize(event));
        // Rows are zero-based and are shown one-based, e.g. [0, 3] becomes "1,4".
        String rowsStr = rows.stream().map(o -> String.format("%s",o + 1)).collect(Collectors.joining(","));
        getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%1$s行%2$s吗?", "ReportPlanPlugin_6", "tmc-fpm-formplugin", new Object[0]), rowsStr,tipMsg), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleterows",this));
    }

    public void showSuccessMessage(String successMessage) {
        if(null != successMessage){
            getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        if(null != warnMessage){
            getView().showTipNotification(warnMessage);
        }
    }

    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
        new CellFormulaCmdChain(getSpreadCommandInvoker(), null, formulaCells).execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        int maxRow = FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class);

        CellDataSource cellDS = getCellDS();
        // Events outside the cell data source bounds are dropped first, so they neither widen
        // maxrow/maxcol nor reach the update loop.
        events.removeIf(event-> !cellDS.checkBounds(event.getCell().getRow(), event.getCell().getCol()));
        // 将基础数据表头的基础数据id赋值到数据库里的行列
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull).filter(o->{
            // Only F7, drop-down and multi-type widget cells are copied, each as a new Cell
            // holding the event's new value at the same row and column.
            Cell cellByCoord = cellDS.getCell(o.getCell().getRow(), o.getCell().getCol());
            if(cellByCoord == null){
                return false;
            }
            CellTypeEnum cellType1 = cellByCoord.getCellType();
            return cellType1 == CellTypeEnum.F7WIDGET||CellTypeEnum.DOWNBOXWIDGET == cellType1||CellTypeEnum.MUTITYPEWIDGET == cellType1;
        }).map(o-> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue())).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(copyDataBaseCellSources)){
            getOrCreateReportController().copyDataHandle(copyDataBaseCellSources);
        }
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("当前单元格","ReportPlanPlugin_20","tmc-fpm-formplugin", new Object[0]));
        // The range is exclusive on both ends: 10000000000000 and -10000000000000 are rejected,
        // while 9999999999999.99 is accepted.
        BigDecimal max = new BigDecimal("10000000000000");
        BigDecimal min = new BigDecimal("-10000000000000");

        boolean hasErr = false;
        for (CellValueEvent event : events) {
            Object newValue = event.getNewValue();
            Cell originCell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            // A coordinate with no cell in the data source is not written. It only raises the
            // cached maxrow/maxcol.
            if(originCell == null){
                //不存在
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
                continue;
            }
            if(originCell.getCellType() == CellTypeEnum.AMOUNT){
                BigDecimal amount = CommonUtils.getBigDecimalValue(newValue);
                if(NumberUtils.greaterEqualsThan(amount, max) || NumberUtils.lessEqualsThan(amount, min)){
                    // Each rejected cell appends "【pos】" plus the value and a trailing "、". xy2Pos
                    // takes the column first, then the row.
                    sb.append("【").append(ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow())).append("】").append(ResManager.loadKDString("填入的数值","ReportPlanPlugin_21","tmc-fpm-formplugin", new Object[0])).append(amount.toPlainString()).append("、");
                    //恢复为原值
                    event.setNewValue(originCell.getValue());
                    // The tip is shown only after the whole batch has been written, so valid cells
                    // in the same event list are still saved.
                    hasErr = true;
                }
            }
            CellTypeEnum cellType = originCell.getCellType();
            if(cellType != CellTypeEnum.F7WIDGET && CellTypeEnum.DOWNBOXWIDGET != cellType && CellTypeEnum.MUTITYPEWIDGET != cellType && !originCell.isSummary()){
                //跳过基础数据类型的, 或者合计类型的
                try {
                    //构建单元格更新对象
                    CellUpdateResult updateCellInfo = null;
                    // The event's new value may already have been reset to the original value
                    // above, so an out-of-range amount is written back unchanged.
                    updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, originCell).update();
                    cellUpdateResults.add(updateCellInfo);
                } catch (Exception e) {
                    // Any failure aborts the whole batch. Nothing from this call has been written
                    // yet, because updateReportData runs after the loop.
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        //校验的错误消息
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        // Results that carry an error message are not filtered out of updateCells below. Their
        // cells are written as well.
        showErrMessage(failureMsgs);
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(updateCells)){
            getOrCreateReportController().updateReportData(updateCells);
        }
        // The limits are written back on every call, so the cache keeps the largest row and column
        // seen so far.
        FpmPageCacheHelper.setCacheData(getView(), "maxrow", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "maxcol", maxCol);
        if(hasErr){
            // hasErr means at least one "、" was appended, so this removes that separator and never
            // the heading text.
            sb.deleteCharAt(sb.length()-1);
            sb.append(ResManager.loadKDString("超出范围，请重新录入。","ReportPlanPlugin_22","tmc-fpm-formplugin", new Object[0]));
            getView().showTipNotification(sb.toString());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if(event.getReturnData() != null){
            switch (event.getActionId()){
                case "spreadjs_f7winclose_callback": // 更新基础数据集合单元格
                    if(updateCellValue(event)) return;
                    break;
                case "dataverify": // 数据校验
                    if(dataVerify(event)) return;
                    break;
                case "exporttaskcloseback":
                    exportTaskCloseBack(event);
                    break;
                case "importData":
                    handleImportCallBack(event);
                    break;
                case "importDataCloseCallBack":
                    afterImportCallBack(event);
                    break;
                default:
                    break;
            }
        }else {
            // Without return data, only the closing of the in/out collect panel is handled.
            switch (event.getActionId()) {
                case "closeInOutCollectPanel":
                    getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5"});
                    hideSplitPane();
                    break;
                default: break;
            }
        }
    }

    private boolean dataVerify(ClosedCallBackEvent event) {
        //数据校验回调，无禁止类校验结果时提交
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Returns true whenever there is nothing to act on: no return data, no verify results, or
        // no result from a commit attempt.
        if(CollectionUtils.isEmpty(returnData)){
            return true;
        }
        String dataVerifyResult = returnData.get("dataVerifyResult").toString();
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        if(CollectionUtils.isEmpty(notifyDTOList)){
            return true;
        }
        boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
        if(!commit){
            return true;
        }
        // A single result with the DISABLE effect blocks the submit. Results with other effects
        // still allow it.
        boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
        if(!anyMatch){
            //提交
            getOrCreateReportController().submitReport();
            //刷新字段
            afterOpRefreshField("submit");
            // Row and column visibility are reapplied only after the submit and the field refresh.
            rowAndColVisible();
            //隐藏行
            hideRowByMeta();
        }
        return false;
    }

    private boolean updateCellValue(ClosedCallBackEvent event) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if(returnData == null || returnData.size() == 0){
            return true;
        }
        // Only the first selected primary key is used, and it must be a Long.
        Long id = (Long)returnData.getPrimaryKeyValues()[0];
        Cell currCell = FpmSerializeUtil.deserialize(getPageCache().get("cell_pagecache"), Cell.class);
        //更新所选单元格
        CacheCell cell = getCellDS().getCell(currCell.getRow(),currCell.getCol());
        // The cell's widget value names the entity queried for the selected id's name.
        DynamicObject selectDataDy = QueryServiceHelper.queryOne(cell.getWidgetValue().toString(), "id,name", new QFilter("id", "=", id).toArray());
        cell.setDisplayValue(selectDataDy.getString("name"));
        // The new value and the value are both set to the id before the database write, so the
        // data source and the stored report agree.
        cell.setNewValue(id);
        cell.setValue(id);
        //更新数据库
        getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        //更新单元格
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false).generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
        return false;
    }

    private void exportTaskCloseBack(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)){
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)){
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)){
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // Unfinished tasks are ignored.
        if(taskInfo.isTaskEnd()){
            String data = taskInfo.getData();
            Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
            boolean success = (boolean) mapData.get("success");
            if(success){
                //导出附件路径
                String casesResult = (String) mapData.get("taskinfo");
                if (EmptyUtil.isNoEmpty(casesResult)) {
                    getView().download(casesResult);
                }
            }else {
                String error = (String) mapData.get("error");
                getView().showErrMessage(ResManager.loadKDString("导出模板任务异常。", "ReportPlanPlugin_17", "tmc-fpm-formplugin", new Object[0]), error);
            }
        }
    }

    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        // ORG dimensions are skipped and not counted. For example, template dims [ORG, A, B] map
        // to pagedim1=A and pagedim2=B.
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            if (templateDim.getDimType() == DimensionType.ORG) {
                continue;
            }
            String pageDimSign = String.format("pagedim%s",count++);
            mapper.put(pageDimSign, templateDim);
        }
        // Both controls are hidden first. Only those matched by a calc value below are made
        // visible again.
        getView().setVisible(false, new String[]{"pagedim1", "pagedim2"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            // Each calc value must parse as a long id.
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject) getModel().getValue("reportorg");
                // The first mapped dimension whose member scope contains the id takes it. HashMap
                // iteration order is not defined, so an id found in several scopes may land on any
                // of them.
                if (ids.contains(id)) {
                    // The control stays hidden when the member is the report org itself.
                    boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    getView().setVisible(!bool, new String[]{sign});
                    BasedataEdit control = getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()+"："));
                    // On a change, the value is set without firing the property-change event.
                    if (isChange) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, id);
                    } else {
                        getView().getModel().setValue(sign, id);
                    }
                    break;
                }
            }
        }
        // The sign-to-dimension mapping and the system id are cached for later page-dim lookups.
        getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }

    public void refreshPageControl() {
        //按钮控制
        btnRule();
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The controller is released only after the base class has handled the release.
        getOrCreateReportController().release();
    }

    private void btnRule() {
        SpreadCommandInvoker spreadCommandInvoker = getSpreadCommandInvoker();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String)formShowParameter.getCustomParam("pageType");
        // View pages leave the buttons as they are.
        if (FpmPageShowType.isView(pageType)||FpmPageShowType.isInReportView(pageType)){
            return;
        }
        Long billId = Long.valueOf(getModel().getValue("reportid").toString());
        // The bill status is read from the database, not from the model.
        DynamicObject reportDy = QueryServiceHelper.queryOne("fpm_report", "billstatus,templatebak.templatetype", new QFilter[]{new QFilter("id", "=", billId)});
        String billStatus = reportDy.getString("billstatus");
        // Save is hidden first and shown again only in SAVE status.
        getView().setVisible(false, new String[]{"save"});
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            getView().setEnable(Boolean.valueOf(true), new String[]{"submit"});
            getView().setEnable(Boolean.valueOf(false), new String[]{"audit"});
            getView().setVisible(false, new String[]{"audit", "unaudit", "unsubmit"});
            getView().setVisible(true, new String[]{"submit", "save", "smartplangetval","importdata","exporttpl"});
            //模板类型是固定表才显示数据校验
            String templateType = reportDy.getString("templatebak.templatetype");
            // Data verify is shown only for a fixed template. In SAVE status its visibility is
            // otherwise left unchanged.
            if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.FIXED.getValue())) {
                getView().setVisible(true, new String[]{"dataverify"});
            }
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            // Submitted bills lock Sheet1 so the cells cannot be edited.
            LockSheetCmdChain lockSheetCmdChain = new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true);
            lockSheetCmdChain.execCommand();
            getView().setEnable(Boolean.valueOf(false), new String[]{"submit", "unaudit"});
            getView().setEnable(Boolean.valueOf(true), new String[]{"audit", "unsubmit"});
            getView().setVisible(true, new String[]{"audit", "submit", "unsubmit"});
            getView().setVisible(false, new String[]{"unaudit", "save", "smartplangetval","importdata","exporttpl","dataverify"});

        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            // Audited bills lock Sheet1 in the same way.
            LockSheetCmdChain lockSheetCmdChain = new LockSheetCmdChain(spreadCommandInvoker, Collections.singletonList("Sheet1"), true);
            lockSheetCmdChain.execCommand();
            getView().setEnable(Boolean.valueOf(false), new String[]{"audit", "submit", "unsubmit"});
            getView().setEnable(Boolean.valueOf(true), new String[]{"unaudit"});
            getView().setVisible(true, new String[]{"audit", "unaudit"});
            getView().setVisible(false, new String[]{"submit", "unsubmit", "save", "smartplangetval","importdata","exporttpl","dataverify"});
        }
    }
}
