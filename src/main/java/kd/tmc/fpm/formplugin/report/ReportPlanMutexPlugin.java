/*
 * Guards the planning report edit form with mutex locks so only one user edits a report and its
 * child reports at a time. afterCreateNewData checks the user's edit permission and data rule for
 * the report, then locks the report itself under "lockMainReport" when its template is a main
 * table. It also locks the child reports that share its period and org under "lockSubReport". The
 * ids that were locked go into the page cache, and pageRelease reads them back to release exactly
 * those locks. doActionWithObjId reads who holds the lock on a given id, tells the user, and
 * switches the page to view mode.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

import org.apache.commons.collections4.MapUtils;

@DynBillMutexLock(entityName = "fpm_report", lockId = "{billId}")
public class ReportPlanMutexPlugin extends AbstractTmcDynBillPlugin {

    private static final Log logger = LogFactory.getLog(ReportPlanMutexPlugin.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        // 打开页面查看
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A page opened with pageType "view" takes no locks; this and every other early return
        // also skip super.afterCreateNewData.
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        if ("view".equals(pageType)) {
            return;
        }

        FormShowParameter sp = getView().getFormShowParameter();

        // The report id must be present, because reportId.toString() below dereferences it.
        Long reportId = (Long) sp.getCustomParam("report_id");
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "fpm_report";
        String permItemEnum = "4715a0df000000ac";
        // The user needs the fpm_report permission item in the app that opened the form; without
        // it the report is not locked.
        boolean hasEditPermission = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemEnum);
        // 检查是否拥有报告编制权限
        if (!hasEditPermission) {
            return;
        }

        // 检查是否能够匹配的打开报告权限
        boolean matchRule = PermissionServiceHelper.matchDataRule(currUserId, appId, entityNum, permItemEnum, new QFilter[]{new QFilter("id","=",reportId)});
        if (!matchRule) {
            return;
        }

        // 1、增加单据锁，检查是否有人在编辑,否则设置单据为编制状态
        this.setBillId(reportId.toString());
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_report",
                String.join(",", "template.id", "template.ismaintable", "reportperiod.id", "reportorg.id")
                , new QFilter("id", "=", reportId).toArray());
        // With no report row there is no template, period or org to find child reports by, so
        // nothing is locked.
        if (dbData == null) {
            return;
        }
        long templateId = dbData.getLong("template.id");
        long periodId = dbData.getLong("reportperiod.id");
        long orgId = dbData.getLong("reportorg.id");
        boolean ismaintable = dbData.getBoolean("template.ismaintable");

        // 2 先锁定主表
        if (ismaintable) {
            String mainTableReportIdStr = String.valueOf(reportId);
            boolean lockMainReport = MutexServiceHelper.request(mainTableReportIdStr, "fpm_report", "lockMainReport");
            if (lockMainReport) {
                // The id is cached only when the lock was granted, so pageRelease never releases a
                // main lock this page does not hold.
                this.getPageCache().put("requestMainTableSuccessIds", mainTableReportIdStr);
            }
        }

        // 3、对子段报告加锁并记录加锁成功的主键列表
        QFilter qFilter = new QFilter("parenttemplate.id", "=", templateId).and("reportperiod", "=", periodId).and("reportorg", "=", orgId);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
        if (!CollectionUtils.isEmpty(idList)) {
            List<String> requestSuccessIds = new ArrayList<>(10);
            // Each id maps to whether its lock was granted; ids held by another page come back
            // false and are left out.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList.stream().map(Object::toString).collect(Collectors.toList()), "fpm_report", "lockSubReport");
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                }
            }
            // Stored as a JSON array; e.g. if ids "11", "12" and "13" are requested and only "12"
            // fails, the cache holds ["11","13"].
            this.getPageCache().put("requestSuccessIds", JSON.toJSONString(requestSuccessIds));
        }

        super.afterCreateNewData(e);
    }


    /**
     * Child-report locks are released before the main-report lock, using the same group names they
     * were requested under; a missing cache entry leaves nothing to release.
     */
    public void pageRelease(EventObject e) {
        String requestSuccessIdsStr = this.getPageCache().get("requestSuccessIds");
        List<String> requestSuccessIds = JSONObject.parseArray(requestSuccessIdsStr, String.class);
        if(!CollectionUtils.isEmpty(requestSuccessIds) ){
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
        }

        String requestMainTableSuccessIds = this.getPageCache().get("requestMainTableSuccessIds");
        if(!StringUtils.isEmpty(requestMainTableSuccessIds)){
            MutexServiceHelper.release(requestMainTableSuccessIds, "fpm_report", "lockMainReport");
        }
    }

    @Override
    protected void doAction() {

    }

    @Override
    protected void doActionWithObjId(String dataId) {

        // try-with-resources closes the mutex client; an IOException from it is logged and
        // answered with the generic message.
        try(final DataMutex dataMutex = DataMutex.create()){
            // Reads the holder of the network-control lock on this id for fpm_report.
            Map<String, String> lockInfo = dataMutex.getLockInfo(dataId, "default_netctrl", "fpm_report");
            if (MapUtils.isEmpty(lockInfo)) {
                showDefaultMessage();
                return;
            }

            // Each missing piece of lock-holder information (lock info, user id, user record,
            // name) falls back to the generic message without a name.
            String userid = lockInfo.get("userid");
            if (StringUtils.isEmpty(userid)) {
                showDefaultMessage();
                return;
            }
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockInfo.get("userid")));
            if (MapUtils.isEmpty(userInfo)) {
                showDefaultMessage();
                return;
            }
            Object name = userInfo.get("name");
            if(StringUtils.isEmpty(name)){
                showDefaultMessage();
                return;
            }
            // %1$s receives the holder's display name, formatted in below.
            String msg = ResManager.loadKDString("当前单据已被用户【%1$s】占用，以查看的方式打开。", "ReportPlanMutexPlugin_2", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(String.format(msg, name));
            // Sets the same pageType flag that afterCreateNewData checks to skip locking.
            this.getView().getFormShowParameter().setCustomParam("pageType", "view");
        } catch (IOException e) {
            logger.warn("打开页面查看占用用户信息信息报错",e);
            showDefaultMessage();
        }
    }

    /**
     * Shows the occupied notice without a user name and still forces view mode, so the caller's
     * outcome is the same as in the named case.
     */
    private void showDefaultMessage(){
        this.getView().showTipNotification(ResManager.loadKDString("当前单据已被占用，以查看的方式打开。", "ReportPlanMutexPlugin_1", "tmc-fpm-formplugin", new Object[0]));
        this.getView().getFormShowParameter().setCustomParam("pageType", "view");
    }
}
