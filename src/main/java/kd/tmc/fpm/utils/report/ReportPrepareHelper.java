/*
 * Starts asynchronous generation of historical fund plan reports by publishing a message, and
 * finds the end date of the period that contains today. generateHistoryReport checks the selection
 * and the preparation record, serializes the request to JSON and hands it to publishGenReport.
 * getCurrentAndBeforeDate works on its own and queries period members directly.
 */
package kd.tmc.fpm.utils.report;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;

public class ReportPrepareHelper {

    /**
     * 执行生成
     *
     * @param returnData      选中的历史期间
     * @param reportPrepareId 资金预算报表编制id
     * @param iFormView       当前视图
     */
    public static void generateHistoryReport(ListSelectedRowCollection returnData, Long reportPrepareId, IFormView iFormView) {
        // With no rows selected, nothing is published and no notification is shown.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_reportpreparation", "bodysysmanage", new QFilter[]{
                new QFilter("id", "=", reportPrepareId)
        });
        // Only the existence of the preparation record matters here; a missing record returns
        // silently.
        if (dynamicObject == null) {
            return;
        }

        // Selected primary keys become one comma-separated string, e.g. keys 101 and 102 give
        // "101,102".
        String historyPeriodMemberIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).collect(Collectors.joining(","));

        Map<String, String> params = new HashMap<>(4);
        params.put("reportPrepareId", reportPrepareId.toString());
        params.put("historyPeriodMemberIds", historyPeriodMemberIds);
        // The message body is a JSON object with two string fields, both ids sent as text.
        String content = SerializationUtils.toJsonString(params);

        publishGenReport(content);

        // Shown right after sendMsg returns; this method neither waits for nor checks any
        // generated report.
        iFormView.showSuccessNotification(ResManager.loadKDString("已开始执行生成资金计划单据，请稍后查看。", "ReportPreparationGenMqService_1", "tmc-fpm-business", new Object[0]));
    }

    private static void publishGenReport(Object content) {
        // A new publisher and DTO are built per message; the app id, business type and topic set
        // below route it.
        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
        // 消息所属应用ID
        tmcmqSendDTO.setAppId("fpm");
        // 消息对应的业务类型
        tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.GEN_FIXED_FREQ_REPORT);
        // 消息内容
        tmcmqSendDTO.setMsgContent(content);
        // 队列主题名称
        tmcmqSendDTO.setTopicName("fpm.fpm_queue");
        tmcmqPublisher.sendMsg(tmcmqSendDTO);
    }

    /**
     * 获取当前日期所在期间的结束日期，查不到期间时返回当前日期。
     *
     * @param systemId             体系id
     * @param reportTypeId         报表类型id
     * @param reportTypePeriodType 报表类型的期间类型
     * @return 期间结束日期
     */
    public static Date getCurrentAndBeforeDate(Long systemId, Long reportTypeId, String reportTypePeriodType) {
        // ListHelper.asList must return a mutable list, because the weekly case adds to it.
        List<String> list = ListHelper.asList(reportTypePeriodType);
        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportTypePeriodType)) {
            // A weekly cycle also matches YEAR_WEEK period members.
            list.add(PeriodType.YEAR_WEEK.getNumber());
        }
        Date currentDate = DateUtils.getCurrentDate();
        QFilter qFilter = new QFilter("bodysystem", "=", systemId).
                and("reporttype", "=", reportTypeId).
                and("periodtype", "in", list).
                and("enddate", ">=", currentDate).
                and("startdate", "<=", currentDate);

        // Both date bounds are inclusive and rows are sorted by enddate with a limit of 1, so the
        // earliest-ending period containing today wins.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", "enddate", new QFilter[]{
                qFilter
        }, "enddate", 1);
        // 未查到对应期间时直接返回当前日期
        if (EmptyUtil.isEmpty(query)) {
            return currentDate;
        }
        DynamicObject dynamicObject = query.get(0);
        return dynamicObject.getDate("enddate");
    }
}
