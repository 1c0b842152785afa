/*
 * Batch-imports subject members. In beforeSave, each row first goes through setDefaultValue, which
 * fills defaults and converts the body system, dimension and parent to id references. It then goes
 * through checkImportType, which checks the row against existing data according to the chosen
 * import type. This order matters because checkImportType reads the bodysystem map and the parent
 * id map that setDefaultValue prepares. A row that throws is logged as failed and dropped from the
 * batch. After the framework saves the remaining rows, afterImportOp marks every saved member that
 * has children as non-leaf.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * <p>科目导入扩展</p>
 */
public class MemberManagerSubjectImport extends BatchImportPlugin {

    /**
     * 默认新增
     */
    protected static final String NEW = "new";

    /**
     * 覆盖
     */
    protected static final String OVERRIDE = "override";


    /**
     * 覆盖且没有则新增
     */
    protected static final String OVERRIDE_NEW = "overridenew";

    /**
     * 默认唯一值
     */
    private static final List<String> defaultKeyFields = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            // Together with "number", this is the default key that checkImportType compares the
            // user's override key fields against.
            this.add("bodysystem");

            this.add("number");
        }
    };

    /**
     * 默认唯一值
     */
    private static final List<String> defaultSysManageKeyFields = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            // An alternative default key that accepts bodysysmanage in place of bodysystem when
            // the user's key fields name it.
            this.add("bodysysmanage");

            this.add("number");
        }
    };

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // An explicit iterator is used so that failed rows can be removed while the list is being
        // walked.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String message = null;
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            try {
                // setDefaultValue changes the row's JSON in place and returns the same map, so the
                // defaults it writes become part of the data that is saved.
                Map<String, Object> importData = setDefaultValue(data);
                checkImportType(importData, ctx.getOption());
            } catch (Exception exc) {
                // Exceptions without a message, such as a NullPointerException from a missing
                // field, fall back to toString, so every failure produces a non-empty log message.
                message = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(message)) {
                    logger.log(rowdata.getStartIndex(), message).fail();
                    // Removing the row keeps it out of the list that super.save receives.
                    it.remove();
                }
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult apiResult = super.save(rowdatas, logger);
        // The save result is treated as a list of maps, each carrying the saved record's "id".
        List<Map<String, Object>> datas = (ArrayList<Map<String, Object>>) apiResult.getData();
        afterImportOp(datas);
        return apiResult;
    }


    /**
     * For each saved id, the method checks whether any fpm_member names it as parent. If one does,
     * it loads the member, clears isleaf and saves all such members in one batch. This corrects
     * the isleaf default of true set in setDefaultValue, for example when an imported member
     * already has existing children.
     */
    private void afterImportOp(List<Map<String, Object>> datas) {
        List<DynamicObject> needSaveDynamicObjectLists = new ArrayList<>(0);
        List<Object> pkIds = datas.stream().map(item -> item.get("id")).collect(Collectors.toList());
        pkIds.forEach(pkId -> {
            //存在下级成员时标记为非叶子节点
            if (QueryServiceHelper.exists("fpm_member",
                    new QFilter[]{new QFilter("parent.id", "=", pkId)})) {
                DynamicObject needSaveDynamicObjects = TmcDataServiceHelper.
                        loadSingle(pkId, EntityMetadataCache.getDataEntityType("fpm_member"));
                needSaveDynamicObjects.set("isleaf", Boolean.FALSE);
                needSaveDynamicObjectLists.add(needSaveDynamicObjects);
            }
        });
        // The second save is skipped when no imported member has children.
        if (needSaveDynamicObjectLists.size() > 0) {
            SaveServiceHelper.save(needSaveDynamicObjectLists.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 校验并处理成员是否新增或者是更新原有记录
     */
    private void checkImportType(Map<String, Object> data, Map<String, Object> options) {
        Object importType = options.get("importtype");

        // Only "override" and "overridenew" take this branch; any other import type, including a
        // missing one, is treated as adding new rows.
        if (OVERRIDE.equals(String.valueOf(importType)) || OVERRIDE_NEW.equals(String.valueOf(importType))) {
            Object keyFields = options.get("KeyFields");
            String fields = String.valueOf(keyFields);
            List<String> overrideField = new ArrayList<>(1);
            List<String> existDefKeyFields = new ArrayList<>(1);
            // overrideField keeps the user's key fields as given, while existDefKeyFields starts
            // as a copy that gets the default keys appended.
            if (StringUtils.isNotEmpty(fields)) {
                String[] field = fields.split(",");
                overrideField = Arrays.stream(field).filter(s -> StringUtils.isNotEmpty(s)).collect(Collectors.toList());
                existDefKeyFields = Arrays.stream(field).filter(s -> StringUtils.isNotEmpty(s)).collect(Collectors.toList());
            }

            //唯一值不能少
            existDefKeyFields.addAll(defaultKeyFields);
            existDefKeyFields = existDefKeyFields.stream().distinct().collect(Collectors.toList());
            //字段数不相等
            if (existDefKeyFields.size() != overrideField.size()) {
                existDefKeyFields.removeAll(defaultKeyFields);
                existDefKeyFields.addAll(defaultSysManageKeyFields);
                existDefKeyFields = existDefKeyFields.stream().distinct().collect(Collectors.toList());
                // Here "bodysysmanage,number" passes, since removing the first defaults and adding
                // the bodysysmanage pair leaves 2 against 2.
                if (existDefKeyFields.size() != overrideField.size()) {
                    throw new KDBizException(ResManager.loadKDString("数据替换规则的唯一值应包含体系、维度类型和编码。", "MemberManagerSubjectImport_1",
                            "tmc-fpm-formplugin", new Object[0]));
                }
            }
            List<QFilter> filters = new ArrayList<>(overrideField.size());
            // setDefaultValue guarantees this map is present. The filter compares the body
            // system's import property with the value stored under that property's name. For
            // example, {"importprop":"number","number":"S01"} becomes bodysystem.number = S01.
            Map<String, Object> bodysystemMap = (Map<String, Object>) data.get("bodysystem");
            //转换字段属性
            filters.add(new QFilter(String.join(".", "bodysystem", bodysystemMap.get("importprop").toString())
                    , "=", bodysystemMap.get(bodysystemMap.get("importprop"))));

            //限制只更新科目成员
            filters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
            // Each key field adds an equality filter. Reference fields, given as maps, compare
            // through their import property, and plain strings compare directly. Values of any
            // other type add no filter.
            for (String field : overrideField) {
                Object fieldObject = data.get(field);
                if (fieldObject instanceof Map) {
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    filters.add(new QFilter(String.join(".", field, fieldMap.get("importprop").toString())
                            , "=", fieldMap.get(fieldMap.get("importprop"))));
                } else if (fieldObject instanceof String) {
                    String fieldString = fieldObject.toString();
                    filters.add(new QFilter(field
                            , "=", fieldString));
                }
            }

            if (!filters.isEmpty()) {
                DynamicObject findMem = BusinessDataServiceHelper.loadSingle("fpm_membersubject",
                        "id,bodysystem,parent,status", filters.toArray(new QFilter[0]));
                if (findMem != null) {
                    // The search covers templates of the found member's own model whose plan
                    // template member entries include this member.
                    QFilter tQFilter = new QFilter("model", "=", findMem.getLong("bodysystem.id"));
                    tQFilter.and("dimsettingentry.plantemplatemember.fbasedataid", "in", new Object[]{findMem.getPkValue()});
                    //科目被资金计划模板引用时不允许修改上级科目
                    if (QueryServiceHelper.exists("fpm_template", new QFilter[]{tQFilter})) {
                        DynamicObject parentFromDb = findMem.getDynamicObject("parent");
                        Map<String, Object> parentMap = (Map<String, Object>) data.get("parent");
                        // Because && binds tighter than ||, this throws when exactly one of the
                        // stored parent and the imported parent is null. parentMap is the {"id":
                        // ...} map built by setDefaultValue.
                        if (parentFromDb != null && parentMap == null || parentFromDb == null && parentMap != null) {
                            throw new KDBizException(ResManager.loadKDString("科目关联了资金计划模板，不允许修改上级科目。", "MemberManagerSubjectImport_4",
                                    "tmc-fpm-formplugin", new Object[0]));
                        }
                        if (parentFromDb != null) {
                            // When both parents exist, their ids must be equal.
                            if (parentFromDb.getLong("id") != Long.parseLong(parentMap.get("id").toString())) {
                                throw new KDBizException(ResManager.loadKDString("科目关联了资金计划模板，不允许修改上级科目。", "MemberManagerSubjectImport_4",
                                        "tmc-fpm-formplugin", new Object[0]));
                            }
                        }
                    }
                    // The matched existing record is set to save status and saved immediately,
                    // inside beforeSave, before the row itself is saved by the framework.
                    findMem.set("status", BillStatusEnum.SAVE.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{findMem});
                } else if (OVERRIDE.equals(String.valueOf(importType))) {
                    throw new KDBizException(ResManager.loadKDString("更新的数据不存在。", "MemberManagerSubjectImport_5",
                            "tmc-fpm-formplugin", new Object[0]));
                }
            }
        } else {
            // In add mode, the row is rejected if a subject with the same number already exists in
            // the same body system.
            List<QFilter> filters = new ArrayList<>(3);
            Map<String, Object> bodysystemMap = (Map<String, Object>) data.get("bodysystem");
            //转换字段属性
            filters.add(new QFilter(String.join(".", "bodysystem", bodysystemMap.get("importprop").toString())
                    , "=", bodysystemMap.get(bodysystemMap.get("importprop"))));
            filters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
            filters.add(new QFilter("number", "=", data.get("number").toString()));
            //新增时科目编码在体系内不能重复
            if (QueryServiceHelper.exists("fpm_member", filters.toArray(new QFilter[0]))) {
                // The duplicate number is inserted into the localized message through %s.
                throw new KDBizException(String.format(ResManager.loadKDString("导入失败，本次新增%s科目编码在体系内已存在，请确认后再次操作。", "MemberManagerSubjectImport_6",
                        "tmc-fpm-formplugin", new Object[0]), data.get("number").toString()));
            }
        }
    }

    /**
     * 设置默认值
     */
    private Map<String, Object> setDefaultValue(Map<String, Object> importData) {
        Map<String, Object> bodysystem = (Map<String, Object>) importData.get("bodysystem");
        Map<String, Object> bodysysmanage = (Map<String, Object>) importData.get("bodysysmanage");
        // bodysystem and bodysysmanage are mirrored: whichever one is given fills the other. When
        // both are given, bodysystem wins. When neither is given, the row fails.
        if (bodysystem == null && bodysysmanage != null) {
            bodysystem = bodysysmanage;
            importData.put("bodysystem", bodysysmanage);
        } else if (bodysystem == null) {
            throw new KDBizException(ResManager.loadKDString("请填写正确的体系。", "MemberManagerSubjectImport_0",
                    "tmc-fpm-formplugin", new Object[0]));
        } else {
            importData.put("bodysysmanage", bodysystem);
        }
        //成员默认值
        String dimtype = DimsionEnums.SUBJECT.getNumber();
        // dimtype is always forced to the subject type, whatever the input says.
        importData.put("dimtype", dimtype);

        List<QFilter> qFilters = new ArrayList<>(2);
        //转换字段属性
        qFilters.add(new QFilter(String.join(".", "bodysystem", bodysystem.get("importprop").toString())
                , "=", bodysystem.get(bodysystem.get("importprop"))));
        qFilters.add(new QFilter("basedata", "=", dimtype));
        // The body system must have a dimension whose basedata is the subject type. Only its id is
        // kept, as a reference map; no match fails the row with the body system error.
        DynamicObject dimension = QueryServiceHelper.queryOne("fpm_dimension", "id,number,name",
                qFilters.toArray(new QFilter[0]));
        if (dimension != null) {
            Map<String, Object> mapDimension = new HashMap<>();
            mapDimension.put("id", dimension.getLong("id"));
            importData.put("dimension", mapDimension);
        } else {
            throw new KDBizException(ResManager.loadKDString("请填写正确的体系。", "MemberManagerSubjectImport_0",
                    "tmc-fpm-formplugin", new Object[0]));
        }
        //设置所属组织
        Object importProp = bodysystem.get("importprop");
        Object importPropValue = bodysystem.get(String.valueOf(importProp));
        // The org is taken from the first body system manager whose import property equals the
        // import property value. No match leaves org unset.
        DynamicObject[] bodySysObjs =
                BusinessDataServiceHelper.load("fpm_bodysysmanage", "id,number,org",
                        new QFilter[]{new QFilter(String.valueOf(importProp), "=", importPropValue)},
                        "", 1);
        // The lookup is limited to one record, so at most the first match supplies the org.
        if (bodySysObjs != null && bodySysObjs.length > 0) {
            DynamicObject bodySysManager = bodySysObjs[0];
            Map<String, Object> mapOrg = new HashMap<>(2);
            mapOrg.put("id", bodySysManager.getLong("org.id"));
            importData.put("org", mapOrg);
        }
        //顺序号、级次
        importData.put("serial", System.nanoTime());
        // Imported members are always written with audit status, overriding the input.
        importData.put("status", BillStatusEnum.AUDIT.getValue());
        Object defVal = importData.get("enable");
        // enable, level and isleaf are set only when absent. level defaults to 1 and is not
        // derived from the parent.
        if (defVal == null) {
            importData.put("enable", 1);
        }
        defVal = importData.get("level");
        if (defVal == null) {
            importData.put("level", 1);
        }
        defVal = importData.get("isleaf");
        if (defVal == null) {
            importData.put("isleaf", true);
        }
        //公式、取数方式、人工输入方式
        importData.remove("formulavalue_tag");
        importData.remove("formulavalue");
        importData.remove("formula");
        defVal = importData.get("ways");
        if (defVal == null) {
            // isleaf may come from the input as text. Only "true" (case-insensitive) selects
            // manual input; for example, "false" selects summary item.
            if (Boolean.parseBoolean(importData.get("isleaf").toString())) {
                importData.put("ways", WaysEnum.MANUAL_INPUT.getValue());
            } else {
                importData.put("ways", WaysEnum.SUMMARY_ITEM.getValue());
            }
        } else if (WaysEnum.FORMULA_TERM.getValue().equals(defVal)) {
            //不允许导入取数方式为公式项的计划科目
            String message = ResManager.loadKDString("不允许直接导入公式项的计划科目，请修改为手工录入后再导入，公式请在系统中进行配置",
                    "MemberManagerSubjectImport_10",
                    "tmc-fpm-formplugin", new Object[0]);
            // A row whose ways value is the formula type fails here, before any lookup of its
            // parent.
            throw new KDBizException(message);
        } else {
            //清空公式
            importData.put("formulavalue_tag", null);
            importData.put("formulavalue", null);
            importData.put("formula", null);
        }


        //方向
        defVal = importData.get("flow");
        if (defVal == null) {
            // flow defaults to balance when absent.
            importData.put("flow", FlowEnum.BALANCE.getValue());
        } else {
            defVal = importData.get("beginorendmark");
        }

        //编码、长编码、名称
        defVal = importData.get("number");
        importData.put("number", defVal);
        defVal = importData.get("longnumber");
        // longnumber defaults to the plain number, not to a path built from the parent.
        if (defVal == null) {
            importData.put("longnumber", importData.get("number"));
        }
        defVal = importData.get("fullname");
        if (defVal == null) {
            // fullname defaults to the row's name.
            importData.put("fullname", importData.get("name"));
        }

        //上级科目验证
        Map<String, Object> parent = (Map<String, Object>) importData.get("parent");
        // The parent must be a subject in the same body system with the given number, and that
        // number must differ from the row's own. A match is replaced by an {"id": ...} map, which
        // checkImportType later compares. A missing number throws a NullPointerException, which
        // beforeSave logs as the row's failure.
        if (parent != null) {
            qFilters.clear();
            //转换字段属性
            qFilters.add(new QFilter(String.join(".", "bodysystem", bodysystem.get("importprop").toString())
                    , "=", bodysystem.get(bodysystem.get("importprop"))));
            qFilters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
            qFilters.add(new QFilter("number", "=", parent.get("number").toString()));
            //上级科目不能是自身
            qFilters.add(new QFilter("number", "!=", importData.get("number").toString()));
            DynamicObject parentMem = QueryServiceHelper.queryOne("fpm_member", "id",
                    qFilters.toArray(new QFilter[0]));
            if (parentMem != null) {
                Map<String, Object> mapParent = new HashMap<>();
                mapParent.put("id", parentMem.getLong("id"));
                importData.put("parent", mapParent);
            } else {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("导入失败，上级科目“%s”填写不正确，请确认后再次操作。", "MemberManagerSubjectImport_3",
                                "tmc-fpm-formplugin", new Object[0]), parent.get("number").toString()));
            }
        } else {
            // An absent parent is written as an explicit null.
            importData.put("parent", null);
        }

        //创建人、修改人
        Date bizDate = new Date();
        importData.put("createtime", bizDate);
        importData.put("modifytime", bizDate);
        Map<String, String> mapUser = new HashMap<>();
        // The same user-id map, holding the current request user, is used for both creator and
        // modifier.
        mapUser.put("id", RequestContext.get().getUserId());
        importData.put("creator", mapUser);
        importData.put("modifier", mapUser);
        importData.put("sourceid", 0);
        importData.put("sourceparentid", 0);

        // The returned map is the same instance that was passed in, now modified.
        return importData;
    }
}
