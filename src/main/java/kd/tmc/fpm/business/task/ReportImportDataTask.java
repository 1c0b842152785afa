package kd.tmc.fpm.business.task;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 导入填报模板（参数 reportFileUrl：上传的工作簿）：每个工作表按名称（单据编号）对应一张暂存的计划编制表，表中与报表布局
 * 同位置的可填金额单元格写入报表的计划金额并保存。结果（success，失败时 errorMessage）反馈给调度发起页面。
 */
public class ReportImportDataTask extends AbstractTask {

    private static final String NS = "urn:schemas-microsoft-com:office:spreadsheet";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            Map<String, List<List<String>>> sheets = read(String.valueOf(params.get("reportFileUrl")));
            for (Map.Entry<String, List<List<String>>> sheet : sheets.entrySet()) {
                importSheet(sheet.getKey(), sheet.getValue());
            }
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("errorMessage", e.getMessage());
        }
        feedbackCustomdata(result);
    }

    private static Map<String, List<List<String>>> read(String url) {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            if (in == null) {
                throw new IllegalStateException(ResManager.loadKDString("导入文件不存在。", "ReportImportDataTask_0", "tmc-fpm-business"));
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            NodeList worksheets = document.getElementsByTagNameNS(NS, "Worksheet");
            for (int s = 0; s < worksheets.getLength(); s++) {
                Element worksheet = (Element) worksheets.item(s);
                List<List<String>> rows = new ArrayList<>();
                NodeList rowNodes = worksheet.getElementsByTagNameNS(NS, "Row");
                for (int r = 0; r < rowNodes.getLength(); r++) {
                    List<String> row = new ArrayList<>();
                    NodeList cellNodes = ((Element) rowNodes.item(r)).getElementsByTagNameNS(NS, "Cell");
                    for (int c = 0; c < cellNodes.getLength(); c++) {
                        row.add(cellNodes.item(c).getTextContent());
                    }
                    rows.add(row);
                }
                sheets.put(worksheet.getAttributeNS(NS, "Name"), rows);
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(ResManager.loadKDString("导入文件不是有效的工作簿。", "ReportImportDataTask_1", "tmc-fpm-business"), e);
        }
        return sheets;
    }

    private static void importSheet(String billNo, List<List<String>> rows) {
        DynamicObject dy = QueryServiceHelper.queryOne("fpm_report", "id,bodysys.id,billstatus", new QFilter("billno", "=", billNo).toArray());
        if (dy == null) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("编制表%s不存在。", "ReportImportDataTask_2", "tmc-fpm-business"), billNo));
        }
        if (!"A".equals(dy.getString("billstatus"))) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("编制表%s不是暂存状态，不能导入。", "ReportImportDataTask_3", "tmc-fpm-business"), billNo));
        }
        ReportRepository repository = new ReportRepository();
        FundPlanSystem system = repository.loadSystem(dy.getLong("bodysys.id"));
        Report report = repository.loadReport(dy.getLong("id"), system);
        ReportDataManagerV2 manager = new ReportDataManagerV2(report, system, false, null);
        manager.selectPageMembers(null);
        FpmPageCacheService cache = new FpmPageCacheService("import-" + UUID.randomUUID());
        try {
            CellDataSource dataSource = new CellDataSource(cache);
            manager.buildBook(dataSource);
            List<Cell> edited = new ArrayList<>();
            for (CacheCell cell : dataSource.getAllCell()) {
                if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.isSummary()
                        || cell.getRow() >= rows.size() || cell.getCol() >= rows.get(cell.getRow()).size()) {
                    continue;
                }
                String text = rows.get(cell.getRow()).get(cell.getCol()).trim();
                BigDecimal value = text.isEmpty() ? null : new BigDecimal(text);
                BigDecimal old = cell.getValue() == null ? null : new BigDecimal(cell.getValue().toString());
                if (!Objects.equals(value == null ? null : value.stripTrailingZeros(), old == null ? null : old.stripTrailingZeros())) {
                    Cell change = new Cell(cell.getRow(), cell.getCol(), value);
                    change.setNewValue(value);
                    edited.add(change);
                }
            }
            manager.updateData(edited, dataSource);
            if (manager.hasDirty()) {
                repository.saveReportData(manager.getReport(), manager.getChangedData(), manager.getDeletedDataIds());
            }
        } finally {
            cache.clear();
        }
    }
}
