/*
 * Serves the execution-detail view of a report's linked execution records as a report data source
 * that can be read in batches. The platform first calls queryBatchBy, which for the
 * EXEC_RECORD_DETAIL show type fetches the plan IDs via beforeLoadExecDetailRecords, sorts them in
 * a one-column dataset and sets 10000 rows per batch. It then calls query, which rebuilds the
 * parameters, attaches the current batch's plan IDs when large-data batching is active, loads the
 * full detail records via loadExecDetailRecords and maps each one to a 22-column row. Other show
 * types, missing report data IDs or a failed service call give an empty dataset that still has the
 * full typed columns.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 0C预算报表已执行数（联查执行明细执行记录）（数据平台插件）
 */
public class ReportLinkExecDetailRecordDataPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(ReportLinkExecDetailRecordDataPlugin.class);
    /**
     * Cached business service, filled on first use by getOrCreateBizService and shared by
     * queryBatchBy and query on the same plugin instance.
     */
    private IReportLinkExecRecordBizService iBizService;

    /**
     * Asks FpmServiceFactory only while the cache is null, so repeated calls on one instance reuse
     * one service object.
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
     * Builds the sort-key dataset that the platform splits into batches; its single column
     * detail_execplanid is what setParamDTODetailBatchInfo later reads at index 0, so the column
     * order here and there must match.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam reportQueryParam) {
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);
        String algoKey = String.join("#", this.getClass().getSimpleName(), "queryBatchBy");
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("detail_execplanid", DataType.LongType)});
        // The builder is created before the guards so every early return yields an empty dataset
        // with the same one-column schema.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // 大数据分页标识切换条件：只查询执行明细
        if (showTypeEnum != ExecRecordShowTypeEnum.EXEC_RECORD_DETAIL
                || !ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            return dataSetBuilder.build();
        }
        // 封装查询参数
        Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, true);
        // A non-empty left value is an error message from the shared parameter builder; with it,
        // or with no report data IDs, there is nothing to batch.
        if (EmptyUtil.isNoEmpty(buildPair.getLeft()) || EmptyUtil.isEmpty(buildPair.getRight().getReportDataIds())) {
            return dataSetBuilder.build();
        }
        // 查询报表-获取执行计划ID
        LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();
        // The pre-query only needs plan IDs; each returned record becomes one row holding its
        // execute plan ID.
        FpmOperateResult<List<ExecDetailRecordVO>>  operateResult = getOrCreateBizService().beforeLoadExecDetailRecords(queryParamDTO);
        if (!operateResult.isSuccess()) {
            // On failure the messages are joined with semicolons and logged, and control falls
            // through to the empty dataset at the end.
            logger.info("联查执行明细记录-数据分组错误-{}", String.join(";", operateResult.getMessageList()));
        } else {
            // 排序收集
            operateResult.getData().forEach(vo -> dataSetBuilder.append(new Object[]{vo.getExecutePlanId()}));
            // 排序字段：执行计划ID
            DataSet dataSet = dataSetBuilder.build();
            // Sorting by plan ID gives the batches a fixed order, so the rows query later receives
            // for a batch form one contiguous run of plan IDs.
            dataSet = dataSet.orderBy(new String[]{"detail_execplanid"});
            IReportBatchQueryInfo byBachInfo = reportQueryParam.byBatchInfo();
            // With 10000 rows per batch, 25000 plan IDs would be served as batches of 10000, 10000
            // and 5000.
            byBachInfo.setCountPerBatch(DATA_BATCH_SIZE);
            return dataSet;
        }
        return dataSetBuilder.build();
    }

    /**
     * Called for each batch; parameters are rebuilt with isBefore false so the current batch's
     * plan IDs reach the service before the detail records are loaded.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);
        // 查询条件：只查询执行明细
        if (showTypeEnum == ExecRecordShowTypeEnum.EXEC_RECORD_DETAIL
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
            FpmOperateResult<List<ExecDetailRecordVO>>  operateResult = getOrCreateBizService().loadExecDetailRecords(queryParam);
            if (!operateResult.isSuccess()) {
                // A failed load is logged and answered with an empty dataset, so the report grid
                // shows no rows instead of an error.
                logger.info("联查执行明细-错误-{}", String.join(";", operateResult.getMessageList()));
                return buildDataSet(new ArrayList<>(0));
            }
            // Each record becomes an Object[] whose 22 values follow buildDataSet's column order;
            // adding or moving a field needs the same change in both places.
            List<ExecDetailRecordVO> execDetailRecordVOList = operateResult.getData();
            // 收集组装结果
            Collection<Object[]> collection = execDetailRecordVOList.stream().map(vo -> new Object[]{
                    vo.getBillNo(), vo.getPlanExecuteOp(), vo.getBodySysId(), vo.getExecOpStatus(), vo.getExecFailReason(), vo.getReportOrgId(),
                    vo.getReportTypeId(), vo.getSubjectMemId(), vo.getExecuteDate(), vo.getCurrencyMemId(), vo.getRate(), vo.getRealAmtCurrencyId(),
                    vo.getRealAmt(), vo.getBizBillCode(), vo.getBillBizType(), vo.getBillStatus(), vo.getBizBillCurrencyId(), vo.getBizBillAmt(),
                    vo.getCreatorId(), vo.getCreateTime(), vo.getExecutePlanId(), vo.getBillId()}).collect(Collectors.toList());
            // 封装结果集
            return buildDataSet(collection);
        }
        // Other show types still get the typed empty dataset, so the grid keeps its columns.
        return buildDataSet(new ArrayList<>(0));
    }

    /**
     * 查询参数封装 - 大数据批量分组查询信息 - 包含执行计划ID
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
            // Batch plan IDs are added only for the main query; the pre-query in queryBatchBy must
            // see every matching record in order to sort them.
            setParamDTODetailBatchInfo(buildPair.getRight(), reportQueryParam);
        }
        return buildPair;
    }

    /**
     * 查询参数封装 - 大数据批量查询信息 - 最新批次数据行 - 字段：执行计划ID
     */
    private static void setParamDTODetailBatchInfo(LinkExecRecordParamDTO paramDTO, ReportQueryParam reportQueryParam) {
        // When large-data batching is off, the DTO's last-page plan ID list is left unset.
        ReportBatchQueryInfo batchQueryInfo = (ReportBatchQueryInfo) reportQueryParam.byBatchInfo();
        if (batchQueryInfo.isLargeData()) {
            // 按照分组排序获取当前批次数据进行查询
            List<Row> currentBatchRows = batchQueryInfo.getCurrentBatchRows();
            // 排序字段：执行计划ID
            // Row#getLong，此方法是根据字段集合下标查找
            List<Long> lastPageExecutePlanIds = new ArrayList<>(currentBatchRows.size());
            for (Row currentBatchRow : currentBatchRows) {
                // Index 0 is detail_execplanid, the only column of the dataset built in
                // queryBatchBy.
                lastPageExecutePlanIds.add(currentBatchRow.getLong(0));
            }
            paramDTO.setLastPageExecutePlanIds(lastPageExecutePlanIds);
        }
    }

    /**
     * Wraps the rows in a dataset named after this class; names and types are positional and line
     * up with the array built in query, e.g. index 20 is detail_execplanid from getExecutePlanId
     * and index 11, detail_realamtbase, takes getRealAmtCurrencyId.
     */
    private DataSet buildDataSet(Collection<Object[]> collection) {
        return DataSetUtil.createRow(this.getClass().getName(),
                new String[]{"detail_billno", "detail_planexecuteop", "detail_bodysys", "detail_execopstatus",
                        "detail_execfailreason", "detail_reportorg", "detail_reporttype", "detail_subjectmem",
                        "detail_executedate", "detail_currencymem", "detail_rate", "detail_realamtbase",
                        "detail_realamt", "detail_bizbillcode", "detail_billbiztype", "detail_billstatus",
                        "detail_bizbillcurrency", "detail_bizbillamount", "detail_creator", "detail_createtime",
                        "detail_execplanid", "detail_bizbillid"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType,
                        DataType.StringType, DataType.LongType, DataType.LongType, DataType.LongType,
                        DataType.DateType, DataType.LongType, DataType.BigDecimalType, DataType.LongType,
                        DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.StringType,
                        DataType.LongType, DataType.BigDecimalType, DataType.LongType, DataType.DateType,
                        DataType.LongType, DateType.LongType}, collection);
    }

}
