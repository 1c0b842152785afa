/*
 * Turns a system and the rows of its dimension, member and member-subject entities into nested
 * maps and lists, then writes them as UTF-8 JSON to a temporary file whose URL goes back to the
 * calling page. exportSystem does the loading and is also used by the backup task. toMap flattens
 * each row: it recurses into entry collections and writes any other referenced row as an entity
 * name plus a primary key, which lets the import side re-link it.
 */
package kd.tmc.fpm.business.task;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 体系导出调度任务：体系及其维度、成员导出为一个文件，结果（success、errorMessage、exportUrl）反馈给调度发起页面。
 * 文件内容为 {"fpm_bodysysmanage": [体系], "fpm_dimension": [...], "fpm_member": [...], "fpm_membersubject": [...]}，
 * 引用其他数据的字段记为 {"$entity": 实体, "id": 主键}。
 */
public class SystemExportTask extends AbstractTask {

    /** 体系下随体系导出的数据（按引用先后排列） */
    static final String[] SYSTEM_DATA = {"fpm_dimension", "fpm_member", "fpm_membersubject"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        List<?> systemIds = (List<?>) params.get("systemIds");
        // Only the first id of systemIds is exported; a missing or empty list is handled the same
        // way as an unknown system.
        Object systemId = systemIds == null || systemIds.isEmpty() ? null : systemIds.get(0);
        Map<String, Object> data = systemId == null ? null : exportSystem(systemId);
        if (data == null) {
            result.put("success", false);
            result.put("errorMessage", "体系不存在：" + systemId);
        } else {
            // The file is named after the system number, so a system numbered FS01 gives
            // FS01.json.
            String name = ((Map<?, ?>) ((List<?>) data.get("fpm_bodysysmanage")).get(0)).get("number") + ".json";
            byte[] content = SerializationUtils.toJsonString(data).getBytes(StandardCharsets.UTF_8);
            result.put("success", true);
            // The content goes into the temporary file cache, and only the URL returned by
            // saveAsUrl reaches the page.
            result.put("exportUrl", CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name, new ByteArrayInputStream(content), 3600));
        }
        feedbackCustomdata(result);
    }

    /**
     * @return 体系及其数据，体系不存在时为null
     */
    static Map<String, Object> exportSystem(Object systemId) {
        DynamicObject system = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        if (system == null) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<>(8);
        List<Object> systems = new ArrayList<>(1);
        systems.add(toMap(system));
        data.put("fpm_bodysysmanage", systems);
        // Entities are read in SYSTEM_DATA order, each filtered on its bodysystem field equal to
        // the system's key, and the LinkedHashMap keeps that order in the output.
        for (String entity : SYSTEM_DATA) {
            List<Object> rows = new ArrayList<>();
            // Primary keys are queried first and the full rows are then loaded by those keys, so
            // entry collections and reference fields are present for toMap.
            Object[] ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{new QFilter("bodysystem", "=", system.getPkValue())}, "id", -1).toArray();
            for (DynamicObject row : TmcDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity))) {
                rows.add(toMap(row));
            }
            data.put(entity, rows);
        }
        return data;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        // A LinkedHashMap keeps the row's field order in the exported JSON.
        Map<String, Object> map = new LinkedHashMap<>(row.values().size());
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object value = e.getValue();
            // An entry collection becomes a list of maps, converted recursively, so nested entries
            // keep all their fields.
            if (value instanceof DynamicObjectCollection) {
                List<Object> entries = new ArrayList<>();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    entries.add(toMap(entry));
                }
                value = entries;
            } else if (value instanceof DynamicObject) {
                Map<String, Object> ref = new LinkedHashMap<>(2);
                ref.put("$entity", ((DynamicObject) value).getDataEntityType().getName());
                ref.put("id", ((DynamicObject) value).getPkValue());
                value = ref;
            }
            map.put(e.getKey(), value);
        }
        return map;
    }
}
