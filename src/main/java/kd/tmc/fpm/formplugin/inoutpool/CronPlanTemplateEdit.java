/*
 * Form plugin for a recurring plan template in the inout pool. Property changes keep derived
 * fields in step. The first expected date is copied into expectdate, the expected cash amount
 * seeds currentplanamount when that is empty or zero, and a direction change clears fundpurpose.
 * Changes to the date or cycle fields recompute a comma-joined string of up to three upcoming
 * expected dates. beforeBindData computes that same string, defaults the applying org, user, fund
 * org and cronid, and toggles the save button. The drill-down operation is handled here and then
 * cancelled, and save, enable and disable refresh the view when they succeed.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.common.property.CronPlanTemplateProp;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;

/**
 * 出入账池-周期计划模板
 *
 */
public class CronPlanTemplateEdit extends AbstractFormPlugin  {

    /**
     * Boolean field of bos_org that marks an org as a fund org; it decides the default fund org.
     */
    private static final String BOS_ORG_FUND = "fisbankroll";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册F7动态过滤监听
        initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        switch (property.getName()) {
            // expectdate is set before the recompute, so both fields follow the new first date.
            case "firstexpectdate":
                //首次预计日期变化，处理预计日期
                setExpectDate(e);
                //首次预计日期或重复周期 变化，计算未来最近3次预计全款入账日期
                setFutureThreeExpectDate(false);
                break;
            case "expectcashamount":
                //处理本期计划金额默认值
                setCurrentPlanAmountDefault(e);
                break;
            case "inoutcycle":
            case "repeatcycle":
            case "expiredate":
                //首次预计日期或重复周期 变化，计算未来最近3次预计全款入账日期
                setFutureThreeExpectDate(false);
                break;
            case "inoutdirection":
                //收付方向变化后清空资金用途
                this.getModel().setValue("fundpurpose",null);
                break;
            default:
                break;
        }
    }

	@Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "viewgeneratedrecord":
                //查看已生成的入账汇总记录，下钻
                linkSearchInoutRecord();
                // The drill-down has already been opened by linkSearchInoutRecord, so the
                // operation itself is cancelled.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 保存、启用、禁用成功后刷新界面
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result leaves the view as it is.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "disable":
            case "enable":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //打开单据界面，计算未来最近3次预计全款入账日期
        setFutureThreeExpectDate(true);

        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        Object applyOrgId = RequestContext.get().getOrgId();
        // With no applying org on the bill, the current request's org is used instead.
        if (Objects.nonNull(applyOrg)) applyOrgId = applyOrg.getPkValue();
        //申报组织设置
        String selectFields = String.join(",", "id", BOS_ORG_FUND);
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(applyOrgId, "bos_org", selectFields);
        // The org row is read without a null check, so applyOrgId must name an existing bos_org
        // record.
        boolean isFundOrg = dynamicObject.getBoolean(BOS_ORG_FUND);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyorg", applyOrgId);
        //申报人默认当前登录人
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyuser", RequestContext.get().getCurrUserId());
        //收/出款组织关联资金组织
        DynamicObject fundOrg = (DynamicObject) getModel().getValue("fundorg");
        // Fund org is filled only when empty: with the applying org if that org is a fund org,
        // otherwise with 0L.
        if (Objects.isNull(fundOrg)) TmcViewInputHelper.setValWithoutDataChanged(getModel(), "fundorg", isFundOrg ? applyOrgId : Long.valueOf(0L));
        DynamicObject dataEntity = getModel().getDataEntity();
        // 记录模版ID
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "cronid",dataEntity.getPkValue());
        // 已启用且已保存的模板隐藏保存按钮
        if (dataEntity.getBoolean("enable") && EmptyUtil.isNoEmpty(dataEntity.getPkValue())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
        }
    }

    /**
     * 查看已生成的入账汇总记录，下钻
     */
    private void linkSearchInoutRecord() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // An unsaved template has no generated records to drill into, so the user is told to save
        // first.
        if (EmptyUtil.isEmpty(pkValue)) {
            getView().showTipNotification(ResManager.loadKDString("请先保存，再进行此操作。", "CronPlanTemplateEdit_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        InoutCollectSearchHelper.viewGeneratedRecord(getView(), dataEntity);
    }

    /**
     * F7动态过滤监听
     */
    private void initF7() {
        // Every field in F7_FIELDS gets the same before-select listener, built from this model and
        // view.
        for (String field : CronPlanTemplateProp.F7_FIELDS) {
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addBeforeF7SelectListener(F7ListenerHelper.inoutPollBeforeF7SelectListener(getModel(), getView()));
        }
    }

    /**
     * 处理本期计划金额默认值
     * @param e
     */
    private void setCurrentPlanAmountDefault(PropertyChangedArgs e) {
        BigDecimal bigDecimal = getModel().getDataEntity().getBigDecimal("currentplanamount");
        // Only an empty or zero current plan amount is overwritten. If current is 0 and the
        // expected amount becomes 1000, current becomes 1000; if current is 500, it stays 500.
        if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        // No change data means there is no new value to copy.
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        getModel().setValue("currentplanamount", newValue);
    }

    /**
     * 计算并设置未来最近3次预计全款入账日期，
     * 若用户有填 失效日期, >= 失效日期, 不走计算
     * @param isInit
     */
    private void setFutureThreeExpectDate(boolean isInit) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        //优先计算未来3个预计全款入账日期，取最近一次入账记录预计日期（含全款的），无，则取首次预计日期
        Date recentExpectDate = dataEntity.getDate("recentrecordexpectdate");
        // The base date is the latest record's expected date, then the first expected date; with
        // neither, no dates are computed and the field is left unchanged.
        if (recentExpectDate == null) {
            recentExpectDate = dataEntity.getDate("firstexpectdate");
        }
        if (recentExpectDate == null){
            return;
        }
        //取首次预计日期的日
        Calendar calendar = Calendar.getInstance();
        Date firstDate = dataEntity.getDate("firstexpectdate");
        if (firstDate == null) firstDate = recentExpectDate;
        calendar.setTime(firstDate);
        // The day of month of the first expected date anchors the cycle and is passed to
        // InoutCycleDay.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        //并且要 > 当前日期
        Date currentDate = DateUtils.getCurrentDate();
        AtomicReference<Date> currentDateRef = new AtomicReference<>(currentDate);
        // When the latest record is on or after the first date, counting continues from the latest
        // record. If that record is also later than today, the earliest allowed date moves to the
        // day after it, so it is not produced again.
        if (recentExpectDate.compareTo(firstDate) >= 0) {
            //最近预计日期 >= 首次预计日期，以最近预计日期为基准继续计算未来3次预计日期
            firstDate = recentExpectDate;
            //计算时是以上一次预计的日期为基准，若上一次预计日期为 > 当前日期，则需要 当前日期 + 1
            calendar.setTime(firstDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            //当前日期从第二天开始算
            if (recentExpectDate.after(currentDate)) {
                currentDateRef.set(calendar.getTime());
            }
        }
        String inoutCycle = dataEntity.getString("inoutcycle");
        InoutCycleEnum inoutCycleEnum = InoutCycleEnum.getByCode(inoutCycle);
        int repeatCount = dataEntity.getInt("repeatcycle");
        //默认计算未来3次的日期，如果有
        String[] nextThreeExpectDateArr = new String[3];
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        InoutCycleEnum.InoutCycleDay inoutCycleDay = new InoutCycleEnum.InoutCycleDay(inoutCycleEnum, day, repeatCount);
        Date expireDate = dataEntity.getDate("expiredate");
        //开始计算下一次预计日期
        for (int i = 0; i < nextThreeExpectDateArr.length; i++) {
            // Each step feeds its result back as the next base, so the three dates follow one
            // another along the cycle.
            Date expectDate = inoutCycleDay.getExpectDate(firstDate, currentDateRef, calendar);
            firstDate = expectDate;
            // A date on or after the expiry date leaves its slot null, but the chain still
            // advances. If the expiry falls between the first and second computed dates, only one
            // date is kept.
            if (expireDate != null && !expireDate.after(expectDate)) {
                // 用户有填 输入失效日期， >= 输入时间 不走计算
                continue;
            }
            nextThreeExpectDateArr[i] = simpleDateFormat.format(expectDate);
        }
        // Null slots are dropped by the isNotEmpty filter, so the string may hold from zero to
        // three dates.
        String nextThreeExpectDate = Arrays.stream(nextThreeExpectDateArr).filter(StringUtils::isNotEmpty).collect(Collectors.joining(","));
        if (isInit) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "futurethreeexpectdate", nextThreeExpectDate);
            return;
        }
        // After a user edit the value is set through the model, unlike the load-time path above.
        model.setValue("futurethreeexpectdate", nextThreeExpectDate);
        return;
    }

    /**
     * 首次预计日期
     * @param e
     */
    private void setExpectDate(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            // With no change data, expectdate is cleared rather than left stale.
            getModel().setValue("expectdate",null);
            return;
        }
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        getModel().setValue("expectdate", newValue);
    }
}
