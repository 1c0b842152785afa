package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * Spread-sheet plugin for the summary-plan page, serving as sum-plan, verify and analysis-report
 * view in one.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView,
        IAnalysisReportManageView {

    public void approvedAmount(Set<String> reportIds, String cells) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_fixamtevaluate");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        StringBuilder sb = new StringBuilder();
        //核定下级
        sb.append(ResManager.loadKDString("核定下级", "ReportPlanSumPlugin_40", "tmc-fpm-formplugin", new Object[0]))
                .append('(').append(((DynamicObject) getModel().getValue("reportorg")).getString("name"))
                .append('-').append(((DynamicObject) getModel().getValue("reportperiod")).getString("name")).append(')');
        showParameter.setCaption(sb.toString());
        EvaluateAmtParam evaluateAmtParam = new EvaluateAmtParam();
        evaluateAmtParam.setEvaluateCell(cells);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("card_entryentity");
        // The card row used is the current row of card_entryentity, so a row must be selected.
        DynamicObject cardEntry = (DynamicObject) entryEntity.get(entryCurrentRowIndex);
        evaluateAmtParam.setEvaluateReport(cardEntry.getString("cardreportname"));
        evaluateAmtParam.setEvaluateReportId(cardEntry.getLong("cardreportid"));
        DynamicObject dataEntity = getModel().getDataEntity();
        evaluateAmtParam.setNumber(getValue(String.class, "billno"));
        // The amount unit is always AmountUnitEnum.ONE, whatever the sheet displays.
        evaluateAmtParam.setAmtUnit(AmountUnitEnum.ONE.getValue());
        evaluateAmtParam.setRateDate(getValue(Date.class, "exchangeratedate"));
        evaluateAmtParam.setRateTableId(getValue(Long.class, "exratetable"));
        evaluateAmtParam.setReportDataIdList(new ArrayList<>(reportIds));
        evaluateAmtParam.setReportPeriodId(getValue(Long.class, "reportperiod"));
        evaluateAmtParam.setSumRecordId((Long) dataEntity.getPkValue());
        evaluateAmtParam.setReportTypeId((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        evaluateAmtParam.setSumType(dataEntity.getString("summarytype"));
        evaluateAmtParam.setSumReportOrgId((Long) dataEntity.getDynamicObject("reportorg").getPkValue());
        evaluateAmtParam.setSystemId((Long) dataEntity.getDynamicObject("bodysys").getPkValue());
        // The parameter is stored under the EvaluateAmtParam class name as the key.
        showParameter.setCustomParam(EvaluateAmtParam.class.getName(), SerializationUtils.toJsonString(evaluateAmtParam));
        // The flag is put in the page cache before the form is shown.
        getPageCache().put("possible:approved:amount:flag", Boolean.TRUE.toString());
        getView().showForm(showParameter);
    }

    /**
     * The counts are copied into model fields; plannum and nextnum are read back when a verified
     * commit decides whether to prompt.
     */
    public void refreshCnt(SumPlanRecordCount recordCount) {
        getModel().setValue("reportnum", recordCount.getNoSumPlanOrgCnt());
        getModel().setValue("plannum", recordCount.getNoReportPlanBillCnt());
        getModel().setValue("nextnum", recordCount.getNoReportLLSumBillCnt());
        getModel().setValue("sbplannum", recordCount.getReportPlanBillCnt());
        getModel().setValue("sbnextnum", recordCount.getReportLLSumBillCnt());
        getModel().setValue("subplannum", recordCount.getSubPlanNum());
        getModel().setValue("subsumplannum", recordCount.getSubSumPlanNum());
        getModel().setValue("reportedplannum", recordCount.getReportedPlanNum());
        getModel().setValue("unreportedplannum", recordCount.getUnReportedPlanNum());
        getModel().setValue("noreportplanbillids", recordCount.getNoReportPlanBillIds());
        getModel().setValue("noreportllsumbillids", recordCount.getNoReportLLSumBillIds());
        getModel().setValue("reportplanbillids", recordCount.getReportPlanBillIds());
        getModel().setValue("reportllsumbillids", recordCount.getReportLLSumBillIds());
    }

    public void refreshBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前报表无数据，无法进行加载预览。", "ReportPlanSumPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(msg));
            return;
        }
        markFlagOfCol(book);
        // Before the first load nothing is cached, so the old extents default to 0.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxrow_cache", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxcol_cache", Integer.class)).orElse(0);
        // The previous extents are read before the cache is overwritten below, and are handed to
        // the initializer along with the new book.
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        dealCellStyle(book.getSheet().getCellList());
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(
                getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();

        SpreadCommandInvoker invoker = getSpreadCommandInvoker();

        // max().get() throws if the sheet has no rows or columns.
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache",
                book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache",
                book.getSheet().getCols().stream().max(Integer::compareTo).get());
        // A row counts as empty only if it has data-dimension cells and none of them holds a
        // value; rows without data cells never appear.
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(
                o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(cell -> cell.getRow()));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> {
            return !o.getValue().stream().anyMatch(cell -> EmptyUtil.isNoEmpty((Object) cell.getValue()));
        }).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        //锁定sheet不可编辑，Excel模板预览不可编辑
        String templateId = (String) getModel().getValue("cardreporttemplateid");
        // The lock is appended after the first run and the chain is run again, only when a
        // template id is present.
        if (StringUtils.isNotEmpty(templateId)) {
            spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
            spreadCommand.execCommand();
        }
    }

    public void refreshAnalysisBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前报表无数据，无法进行加载预览。", "ReportPlanSumPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(msg));
            return;
        }
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxrow_cache", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxcol_cache", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(
                getSpreadCommandInvoker(), book);
        // Analysis previews are always locked, in the same single run as initialization.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(
                o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(Cell::getRow));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> {
            return o.getValue().stream().noneMatch(cell -> EmptyUtil.isNoEmpty((Object) cell.getValue()));
        }).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        // Here the extents are cached after the empty-row scan, and the column flags and cell
        // styles used in refreshBook are not applied.
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache",
                book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache",
                book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    public void updateCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true).generatorChain(
                getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Unlike refreshBook there is no default here: unboxing throws if no earlier load has
        // cached the extents.
        int maxRow = (Integer) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache",
                Integer.class);
        int maxCol = (Integer) FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache",
                Integer.class);
        CellDataSource cellDS = getCellDS();
        // Out-of-bounds events are removed from the caller's own list, so they never reach the
        // loop or the update.
        events.removeIf(event -> !cellDS.checkBounds(event.getCell().getRow(), event.getCell().getCol()));
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            Cell originCell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            // A cell with no stored origin is not updated; it only widens the cached extents, e.g.
            // an edit at row 12 with maxRow 9 makes maxRow 12.
            if (EmptyUtil.isEmpty(originCell)) {
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
                continue;
            }
            CellTypeEnum cellType = originCell.getCellType();
            // Widget-backed cells and summary cells are never updated from a typed value.
            if (cellType == CellTypeEnum.F7WIDGET
                    || CellTypeEnum.DOWNBOXWIDGET == cellType
                    || CellTypeEnum.MUTITYPEWIDGET == cellType
                    || originCell.isSummary()) {
                continue;
            }
            // Any update failure aborts the whole batch as a KDBizException that carries only the
            // message.
            try {
                CellUpdateResult updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event,
                        originCell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(
                o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        showErrMessage(failureMsgs);
        // Results that carry an error message still contribute their cell here, so they are pushed
        // along with the clean ones.
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(
                CellUpdateResult::getCell).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(updateCells)) {
            getOrCreateReportController().updateReportData(updateCells);
        }
        // The extents are written back even when no cell was updated, because skipped cells may
        // have widened them.
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", maxCol);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        getOrCreateReportController().release();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if ("dataverify".equals(key)) {
            Map<String, Object> returnData = (Map) event.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // This assumes the key is present; a missing "dataVerifyResult" throws on toString.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult,
                    ReportVerifyRuleNotifyDTO.class);
            if (CollectionUtils.isEmpty(notifyDTOList)) {
                return;
            }
            // Only results raised from a commit lead on to submission; other verify runs end here.
            boolean commit = notifyDTOList.stream().anyMatch(
                    ReportVerifyRuleNotifyDTO::getFromCommit);
            if (!commit) {
                return;
            }
            // Any rule whose check effect is DISABLE blocks submission, and nothing further is
            // shown.
            boolean anyMatch = notifyDTOList.stream().anyMatch(
                    item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
            if (!anyMatch) {
                // These values come from refreshCnt and are unboxed below, so a null field throws.
                Integer plannum = (Integer) getModel().getValue("plannum");
                Integer nextnum = (Integer) getModel().getValue("nextnum");
                String billno = (String) getModel().getValue("billno");
                // The unreported count is plannum plus nextnum, e.g. 2 + 3 shows 5 in the prompt.
                // When isAllowSubmit() is false, or the count is 0, the prompt is skipped and
                // submit runs directly.
                if (isAllowSubmit() && plannum.intValue() + nextnum.intValue() > 0) {
                    String notifyMessage = String.format(
                            ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？",
                                    "ReportPlanSumPlugin_2", "tmc-fpm-formplugin", new Object[0]), billno,
                            plannum.intValue() + nextnum.intValue());
                    getView().showConfirm("", notifyMessage,
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                    return;
                } else {
                    getView().invokeOperation("submit");
                    getView().invokeOperation("refresh");
                    return;
                }
            }
        } else if ("closeInOutCollectPanel".equals(key)) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        }
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        super.deleteRows(event);
        List<Integer> rows = (List<Integer>) event.getParams();
        // Rows are 0-based in the event but shown 1-based, e.g. [0, 4] becomes "1,5".
        String rowsStr = rows.stream().map(o -> String.format("%s", o + 1)).collect(Collectors.joining(","));
        //保存event到缓存
        getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        getView().showConfirm("", String.format(ResManager.loadKDString("表头行不能删除，确定删除%s行吗？",
                "ReportPlanPlugin_7", "tmc-fpm-formplugin", new Object[0]), rowsStr),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Submit, then refresh, runs only on an explicit Yes.
        if (Objects.equals(callBackId, "submit")) {
            if (MessageBoxResult.Yes.equals(result)) {
                getView().invokeOperation("submit");
                getView().invokeOperation("refresh");
            }
        } else if (Objects.equals(callBackId, "load_sumreport_fail_callback")) {
            getView().close();
        }
    }


    public void showErrMessage(List<String> errMessageList) {
        // A null or empty list shows nothing.
        if (CollectionUtils.isEmpty(errMessageList)) {
            return;
        }
        // Several messages are joined with newlines into one dialog; a single message becomes a
        // notification instead.
        if (errMessageList.size() > 1) {
            getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1",
                    "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""),
                    MessageTypes.Default);
        } else if (errMessageList.size() == 1) {
            getView().showErrorNotification(errMessageList.get(0));
        }
    }

    public void showSuccessMessage(String successMessage) {
        // A null message is ignored.
        if (null != successMessage) {
            getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        // A null message is ignored.
        if (null != warnMessage) {
            getView().showTipNotification(warnMessage);
        }
    }

}
