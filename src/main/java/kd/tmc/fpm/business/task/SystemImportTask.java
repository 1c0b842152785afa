/*
 * Creates systems from export files. execute reads each uploaded file from the temporary file
 * cache, skips any file whose system number already exists, and hands the parsed maps to
 * importSystem. importSystem works in two passes: first it creates and saves an empty row for
 * every exported row, keyed by entity name and old id; then fill copies the values and replaces
 * each {"$entity", "id"} reference with the new row if one was created, or else with a loaded
 * existing row. A summary status and message go back to the calling page.
 */
package kd.tmc.fpm.business.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.fundsys.exportandimport.IBodySysImportService;

/**
 * 体系导入调度任务：逐个读取上传的体系导出文件（见 {@link SystemExportTask}），编码未被占用的体系连同其维度、成员新建，
 * 结果（success、message、status）反馈给调度发起页面。
 */
public class SystemImportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // uploadFileName holds a JSON array of temporary file URLs, and each URL is imported on
        // its own.
        List<?> urls = SerializationUtils.fromJsonString((String) params.get("uploadFileName"), List.class);
        List<String> imported = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Object url : urls) {
            String error = null;
            String number = null;
            try {
                Map<String, Object> data = SerializationUtils.fromJsonString(read((String) url), Map.class);
                number = (String) ((Map<?, ?>) ((List<?>) data.get("fpm_bodysysmanage")).get(0)).get("number");
                // The check uses the number stored in the file, so importing the same file twice
                // creates the system once and reports the second file as a duplicate.
                if (QueryServiceHelper.exists("fpm_bodysysmanage", new QFilter[]{new QFilter("number", "=", number)})) {
                    error = String.format("体系编码“%s”已存在", number);
                } else {
                    importSystem(data, number, null);
                }
            } catch (RuntimeException e) {
                // Any runtime failure while reading, parsing or creating marks only this file as
                // failed, and the loop goes on to the next one; the message names the file but not
                // the cause.
                error = String.format("文件“%s”无法导入", url);
            }
            if (error == null) {
                imported.add(number);
            } else {
                failed.add(error);
            }
        }
        // If every file imported the status is SUCCESS, if none did it is FAILED, and a mix gives
        // SOME_SUCCESS; with no files at all the failed list is empty, so the status is SUCCESS.
        IBodySysImportService.Status status = failed.isEmpty() ? IBodySysImportService.Status.SUCCESS
                : imported.isEmpty() ? IBodySysImportService.Status.FAILED : IBodySysImportService.Status.SOME_SUCCESS;
        // The message holds the count of imported systems, then any failure messages joined with
        // "；".
        String message = String.format("成功导入%d个体系%s", imported.size(), failed.isEmpty() ? "。" : "，" + String.join("；", failed) + "。");
        Map<String, Object> result = new HashMap<>(4);
        // success is true even when every file failed, so the page must read the real outcome from
        // status.
        result.put("success", true);
        result.put("status", status.name());
        result.put("message", message);
        feedbackCustomdata(result);
    }

    private static String read(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The stream is read in 4096-byte chunks until read returns less than 1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("no file " + url, e);
        }
    }

    /**
     * 新建体系及其数据：各行取得新主键，行间引用改指新行，其余引用按实体和主键取已有数据
     *
     * @return 新体系id
     */
    @SuppressWarnings("unchecked")
    static Object importSystem(Map<String, Object> data, String number, String name) {
        // created maps "entity#oldId" to the new row, for example "fpm_member#42" to the member
        // created for exported id 42; fill uses this map to re-link references.
        Map<String, DynamicObject> created = new HashMap<>();
        List<Object[]> rows = new ArrayList<>();
        List<String> entities = new ArrayList<>();
        // The system entity is added first, so rows.get(0) below is the system row and the
        // SYSTEM_DATA entities follow it.
        entities.add("fpm_bodysysmanage");
        for (String entity : SystemExportTask.SYSTEM_DATA) {
            entities.add(entity);
        }
        for (String entity : entities) {
            // An entity missing from the file simply adds no rows.
            List<Map<String, Object>> list = (List<Map<String, Object>>) data.getOrDefault(entity, new ArrayList<>());
            for (Map<String, Object> row : list) {
                DynamicObject obj = TmcDataServiceHelper.newDynamicObject(entity);
                // Each new row is saved empty right away so that it has a primary key before any
                // reference to it is filled in.
                SaveServiceHelper.save(new DynamicObject[]{obj});
                created.put(entity + "#" + row.get("id"), obj);
                rows.add(new Object[]{obj, row});
            }
        }
        // In this second pass every new row already exists, so references between exported rows
        // resolve no matter which entity came first.
        for (Object[] pair : rows) {
            fill((DynamicObject) pair[0], (Map<String, Object>) pair[1], created);
        }
        DynamicObject system = (DynamicObject) rows.get(0)[0];
        // The given number replaces the copied one, and a null name keeps the exported name, which
        // is what execute passes.
        system.set("number", number);
        if (name != null) {
            system.set("name", name);
        }
        List<DynamicObject> all = new ArrayList<>();
        for (Object[] pair : rows) {
            all.add((DynamicObject) pair[0]);
        }
        // A single final save writes all the filled rows together.
        SaveServiceHelper.save(all.toArray(new DynamicObject[0]));
        return system.getPkValue();
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> row, Map<String, DynamicObject> created) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            // The exported id is skipped when the new row already has a non-zero key, so the key
            // from the first save is kept; otherwise the old id is copied.
            if ("id".equals(e.getKey()) && obj.getPkValue() != null && !Long.valueOf(0L).equals(obj.getPkValue())) {
                continue;
            }
            // A non-empty list whose first element is a map is treated as an entry collection.
            // Each entry becomes a new entry row without its old id and is filled recursively. An
            // empty list falls through and is set unchanged.
            if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
                for (Object entry : (List<?>) value) {
                    Map<String, Object> entryRow = new HashMap<>((Map<String, Object>) entry);
                    entryRow.remove("id");
                    fill(obj.getDynamicObjectCollection(e.getKey()).addNew(), entryRow, created);
                }
                continue;
            }
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("$entity")) {
                Map<?, ?> ref = (Map<?, ?>) value;
                // A reference to a row created in this import points to the new row. A reference
                // to anything outside the exported system is loaded by its old entity name and id.
                DynamicObject target = created.get(ref.get("$entity") + "#" + ref.get("id"));
                value = target != null ? target : TmcDataServiceHelper.loadSingle(ref.get("id"), (String) ref.get("$entity"));
            }
            obj.set(e.getKey(), value);
        }
    }
}
