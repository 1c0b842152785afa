/*
 * Serves the business-bill summary view of a report's linked execution records, with large-data
 * batching. For the BUSINESS_BILL_SUM show type, queryBatchBy collects business bill ID and report
 * data ID pairs via beforeLoadExecRecords, sorts them by both and sets 10000 rows per batch. query
 * then rebuilds the parameters, copies the current batch's two ID lists into the DTO when batching
 * is active, calls loadExecRecords and turns each record into an 18-column row that also lists the
 * associated bills other than the record's own. Other show types, missing report data IDs or a
 * failed service call give an empty dataset with the full column schema.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 0C预算报表已执行数（联查执行记录）（数据平台插件）
 */
public class ReportLinkExecRecordDataPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(ReportLinkExecRecordDataPlugin.class);
    /**
     * Cached business service, filled on first use by getOrCreateBizService and shared by both
     * query methods of this instance.
     */
    private IReportLinkExecRecordBizService iBizService;

    /**
     * Asks FpmServiceFactory only while the cache is null, so one instance keeps reusing the same
     * service.
     */
    protected IReportLinkExecRecordBizService getOrCreateBizService() {
        if (null == iBizService) {
            iBizService = FpmServiceFactory.getBizService(IReportLinkExecRecordBizService.class);
        }
        return iBizService;
    }

    /** 大数据分批查询 - 每批行数 为10000 */
    private static final int DATA_BATCH_SIZE = 10000;

    /**
     * Builds the two-column sort-key dataset that the platform splits into batches before calling
     * query once per batch.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);
        String algoKey = String.join("#", this.getClass().getSimpleName(), "queryBatchBy");
        // Column order matters: setParamDTOSumBatchInfo reads the bill ID at index 0 and the
        // report data ID at index 1 from each batch row.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("exec_bizbillid", DataType.LongType),
                new Field("exec_reportdataid", DataType.LongType)});
        // The builder is created before the guards so every early return gives an empty dataset
        // with this same two-column schema.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // 大数据分页标识切换条件：只查询汇总数据
        if (showTypeEnum != ExecRecordShowTypeEnum.BUSINESS_BILL_SUM
                || !ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            return dataSetBuilder.build();
        }
        // 封装查询参数
        Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, true);
        // A non-empty left value is an error message from the shared parameter builder; with it,
        // or with no report data IDs, nothing is batched.
        if (EmptyUtil.isNoEmpty(buildPair.getLeft()) || EmptyUtil.isEmpty(buildPair.getRight().getReportDataIds())) {
            return dataSetBuilder.build();
        }
        // 查询报表-获取业务单据ID及报表数据ID
        LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();
        // The pre-query returns records from which only the bill ID and report data ID are kept,
        // one row per record.
        FpmOperateResult<List<ExecRecordVO>>  operateResult = getOrCreateBizService().beforeLoadExecRecords(queryParamDTO);
        if (!operateResult.isSuccess()) {
            // On failure the messages are joined with semicolons and logged, and control falls
            // through to the empty dataset at the end.
            logger.info("联查执行记录-数据分组错误-{}", String.join(";", operateResult.getMessageList()));
        } else {
            // 排序收集
            operateResult.getData().forEach(vo -> dataSetBuilder.append(new Object[]{vo.getBizBillId(), vo.getReportDataId()}));
            // 排序字段：业务单据ID、报表数据ID
            DataSet dataSet = dataSetBuilder.build();
            // Sorting by bill ID and then report data ID, e.g. (7,2), (7,9), (8,1), fixes the row
            // order, so each batch is a contiguous run of keys.
            dataSet = dataSet.orderBy(new String[]{"exec_bizbillid", "exec_reportdataid"});
            IReportBatchQueryInfo byBachInfo = reportQueryParam.byBatchInfo();
            // With 10000 rows per batch, 25000 keys would be served as batches of 10000, 10000 and
            // 5000.
            byBachInfo.setCountPerBatch(DATA_BATCH_SIZE);
            return dataSet;
        }
        return dataSetBuilder.build();
    }

    /**
     * Called for each batch; parameters are rebuilt with isBefore false so the current batch's key
     * pairs reach loadExecRecords.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);
        // 查询条件：只查询汇总数据
        if (showTypeEnum == ExecRecordShowTypeEnum.BUSINESS_BILL_SUM
                && ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            // 封装查询参数
            Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, false);
            LinkExecRecordParamDTO queryParam = buildPair.getRight();
            // Only the report data IDs are checked here; an empty list returns before any service
            // call.
            if (EmptyUtil.isEmpty(queryParam.getReportDataIds())) {
                // 返回空值
                return buildDataSet(new ArrayList<>(0));
            }
            // 查询:执行记录列表
            FpmOperateResult<List<ExecRecordVO>>  operateResult = getOrCreateBizService().loadExecRecords(queryParam);
            if (!operateResult.isSuccess()) {
                // A failed load is logged and answered with an empty dataset instead of an error.
                logger.info("联查执行记录-数据查询错误-{}", String.join(";", operateResult.getMessageList()));
                return buildDataSet(new ArrayList<>(0));
            }
            // The plan execute operations are joined with commas. The two associated-bill columns
            // walk the execute records of every trace entry, skip records without bill info and
            // those of the record's own bill, remove duplicates and join with semicolons; e.g. own
            // bill 3 with records for bills 3, 5, 5 and 9 gives the IDs "5;9" and the matching
            // bill numbers.
            List<ExecRecordVO> execRecordVOList = operateResult.getData();
            // 收集组装结果
            Collection<Object[]> collection = execRecordVOList.stream().map(vo -> new Object[]{
                    vo.getBizOrg(), vo.getBillBizType(), vo.getBizBillCode(), vo.getBizBillCurrencyId(), vo.getBizBillAmt(),
                    vo.getExecuteDate(), String.join(",", vo.getPlanExecuteOpList()),
                    vo.getPreOccupyAmt(), vo.getPreOccupyReleaseAmt(), vo.getRemainPreOccupyAmt(), vo.getWriteAmt(), vo.getReleaseAmt(),
                    // 关联单据编号（排除本单）
                    vo.getAssocBizBillInfoList().stream().map(ControlTraceInfo::getExecuteRecordList).flatMap(Collection::stream)
                            .map(PlanExecuteRecord::getBillBizInfo).filter(Objects::nonNull)
                            .filter(billBizInfo -> !Objects.equals(billBizInfo.getBillId(), vo.getBizBillId()))
                            .map(BillBizInfo::getBillNo).distinct().collect(Collectors.joining(";")),
                    // 关联单据ID（排除本单）
                    vo.getAssocBizBillInfoList().stream().map(ControlTraceInfo::getExecuteRecordList).flatMap(Collection::stream)
                            .map(PlanExecuteRecord::getBillBizInfo).filter(Objects::nonNull)
                            .filter(billBizInfo -> !Objects.equals(billBizInfo.getBillId(), vo.getBizBillId()))
                            .map(BillBizInfo::getBillId).distinct().map(String::valueOf).collect(Collectors.joining(";")),
                    vo.getReportDataId(), vo.getBizBillId(),
                    vo.getRealAmtCurrencyId(),
                    vo.getAclRemainAmt()}).collect(Collectors.toList());
            // 封装结果集
            return buildDataSet(collection);
        }
        // Other show types still get the typed empty dataset, so the grid keeps its columns.
        return buildDataSet(new ArrayList<>(0));
    }

    /**
     查询参数封装 - 大数据批量分组查询信息 - 包含业务单据ID及报表数据ID
     */
    private static Pair<String, LinkExecRecordParamDTO> buildQueryParam(ReportQueryParam reportQueryParam, boolean isBefore) {
        // 查询条件
        Pair<String, LinkExecRecordParamDTO> buildPair = ReportLinkExecRecordPlugin.buildQueryParam(reportQueryParam);
        // An error message from the shared builder is passed back as is, before reportDataIds is
        // set on the DTO.
        if (EmptyUtil.isNoEmpty(buildPair.getLeft())) {
            return buildPair;
        }
        // 报表数据配置信息
        LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();
        // Report data IDs come from the custom parameter reportdataids through an unchecked cast
        // to List<Long>; callers treat an empty list as nothing to query.
        List<Long> reportDataIds = (List<Long>) reportQueryParam.getCustomParam().get("reportdataids");
        queryParamDTO.setReportDataIds(reportDataIds);
        // 仅查询需要存放大数据批量分组信息时把数据行封装
        if (!isBefore && EmptyUtil.isNoEmpty(buildPair.getRight())) {
            // Batch keys are added only for the main query; the pre-query in queryBatchBy must see
            // all matching records in order to sort them.
            setParamDTOSumBatchInfo(buildPair.getRight(), reportQueryParam);
        }
        return buildPair;
    }

    /**
     * 查询参数封装 - 大数据批量查询信息 - 最新批次数据行 - 包含业务单据ID及报表数据
     */
    private static void setParamDTOSumBatchInfo(LinkExecRecordParamDTO paramDTO, ReportQueryParam reportQueryParam) {
        // When large-data batching is off, both last-page ID lists on the DTO are left unset.
        ReportBatchQueryInfo batchQueryInfo = (ReportBatchQueryInfo) reportQueryParam.byBatchInfo();
        if (batchQueryInfo.isLargeData()) {
            // 按照分组排序获取当前批次数据进行查询
            List<Row> currentBatchRows = batchQueryInfo.getCurrentBatchRows();
            // 排序字段：业务单据ID、报表数据ID，在执行记录中返回时相同字段也需要相同的返回顺序
            // Row#getLong，此方法是根据字段集合下标查找
            List<Long> lastPageBizBillIds = new ArrayList<>(currentBatchRows.size());
            List<Long> lastPageReportDataIds = new ArrayList<>(currentBatchRows.size());
            for (Row currentBatchRow : currentBatchRows) {
                // Index 0 is exec_bizbillid and index 1 is exec_reportdataid, the column order of
                // the dataset built in queryBatchBy.
                lastPageBizBillIds.add(currentBatchRow.getLong(0));
                lastPageReportDataIds.add(currentBatchRow.getLong(1));
            }
            // The two lists are parallel: position i of each comes from the same batch row, so
            // together they give the ordered key pairs of the current batch.
            paramDTO.setLastPageBizBillIds(lastPageBizBillIds);
            paramDTO.setLastPageReportDataIds(lastPageReportDataIds);
        }
    }

    /**
     * Wraps the rows in a dataset named after this class; the 18 names and types are positional
     * and must match the array built in query, e.g. exec_realamtbase takes getRealAmtCurrencyId
     * and exec_aclremainamt is the last value.
     */
    private DataSet buildDataSet(Collection<Object[]> collection) {
        return DataSetUtil.createRow(this.getClass().getName(),
                new String[]{"exec_bizorg", "exec_billbiztype", "exec_bizbillcode", "exec_bizbillcurrency",
                        "exec_bizbillamount", "exec_executedate", "exec_planexecuteop", "exec_preoccupy",
                        "exec_preoccupyrelease", "exec_remainpreoccupy", "exec_writeamt", "exec_releaseamt",
                        "exec_assocbizbillcode", "exec_assocbizbillid", "exec_reportdataid", "exec_bizbillid",
                        "exec_realamtbase", "exec_aclremainamt"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType,
                        DataType.BigDecimalType, DataType.DateType, DataType.StringType, DataType.BigDecimalType,
                        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
                        DataType.StringType, DataType.StringType, DataType.LongType, DataType.LongType,
                        DataType.LongType, DataType.BigDecimalType}, collection);
    }

}
