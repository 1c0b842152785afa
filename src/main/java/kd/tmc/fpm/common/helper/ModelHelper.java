/*
 * Works out which plan systems and org-type reporting members the current user may see. The
 * permission service supplies the organizations the user can view for an app and entity, and these
 * become a filter on fpm_member. toAuthModel runs that filter, collects member ids and their
 * system ids, then reorders the system ids by system number. Admin users skip the org check and
 * get all org members and all systems. Each public method reads the current user from
 * RequestContext and runs fresh queries on every call.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fpm.common.bean.UserAuthModel;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 资金计划体系权限：用户有查看权的组织对应的编报主体成员，及这些成员所属的体系
 */
public class ModelHelper {

    /** 查看权限项 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** 业务单元职能 */
    private static final String ORG_FUNC_BIZ_UNIT = "01";

    /**
     * 按业务对象的组织查看权限得到可见的编报主体成员及其体系
     *
     * @param appId      应用
     * @param entityName 权限控制的业务对象
     * @return 体系id（按编码排序）与编报主体成员id
     */
    public static UserAuthModel getAuthScopeModel(String appId, String entityName) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                ORG_FUNC_BIZ_UNIT, appId, entityName, PERM_ITEM_VIEW);
        QFilter filter = new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber());
        // With all-org permission no sourceid condition is added, so every org-type member
        // qualifies. Otherwise a member stays only if its sourceid is among the permitted org ids.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("sourceid", QCP.in, permOrgs.getHasPermOrgs());
        }
        UserAuthModel authModel = toAuthModel(filter);
        // The flag is copied so callers can tell a full scope from a narrowed one.
        authModel.setHasAllOrgPerm(permOrgs.hasAllOrgPerm());
        return authModel;
    }

    /**
     * 同 {@link #getAuthScopeModel}，权限管理员可见全部体系及全部编报主体
     */
    public static UserAuthModel getAuthScopeModelWithCheckManager(String appId, String entityName) {
        // Non-admin users take the permission-filtered path unchanged.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            return getAuthScopeModel(appId, entityName);
        }
        // For admins the member query has only the dimtype condition, so all org members are
        // returned.
        UserAuthModel authModel = toAuthModel(new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber()));
        List<Long> systemIds = new ArrayList<>();
        // All systems sorted by number replace the list from toAuthModel. This includes systems
        // that have no org members.
        for (DynamicObject row : QueryServiceHelper.query("fpm_bodysysmanage", "id", null, "number")) {
            systemIds.add(row.getLong("id"));
        }
        authModel.setSystemIds(systemIds);
        authModel.setHasAllOrgPerm(true);
        return authModel;
    }

    /**
     * @return 当前用户可见的体系id
     */
    public static List<Long> getAuthModelId() {
        // Uses app "fpm" and entity "fpm_bodysysmanage", and goes through the admin check.
        return getAuthScopeModelWithCheckManager("fpm", "fpm_bodysysmanage").getSystemIds();
    }

    /**
     * @param selectFields 要取的字段，如 "id,name,number"
     * @return 当前用户可见的体系（按编码排序）
     */
    public static DynamicObject[] getAuthModelData(String selectFields) {
        // Loads full system objects in number order, limited to the visible ids.
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("fpm_bodysysmanage", selectFields,
                new QFilter[]{new QFilter("id", QCP.in, getAuthModelId())}, "number");
    }

    /**
     * @return 当前用户按业务对象的组织查看权限可见的体系id
     */
    public static List<Long> getSystemAuthScope(String appId, String entityName) {
        return getAuthScopeModel(appId, entityName).getSystemIds();
    }

    /**
     * @return 当前用户可见的编报主体成员id，权限管理员可见全部编报主体
     */
    public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entityName) {
        return getAuthScopeModelWithCheckManager(appId, entityName).getOrgIds();
    }

    public static List<Long> getSystemAuthScopeWithCheckManager(String appId, String entityName) {
        return getAuthScopeModelWithCheckManager(appId, entityName).getSystemIds();
    }

    /**
     * @return 编报主体成员id在可见范围内的过滤条件
     */
    public static QFilter getOrgAuthFilter(String appId, String entityName) {
        // Admins are still limited by org permission here, unlike
        // getOrgAuthWithCheckManagerFilter.
        return new QFilter("id", QCP.in, getAuthScopeModel(appId, entityName).getOrgIds());
    }

    /**
     * @return 体系id在当前用户可见范围内的过滤条件（体系F7使用）
     */
    public static QFilter getAuthQFilter() {
        return new QFilter("id", QCP.in, getAuthModelId());
    }

    /**
     * @return 当前用户可见的全部体系的过滤条件（体系列表使用）
     */
    public static QFilter getAllAuthQFilter() {
        // Builds the same filter as getAuthQFilter.
        return new QFilter("id", QCP.in, getAuthModelId());
    }

    /**
     * @return 编报主体成员id在可见范围内的过滤条件，权限管理员可见全部编报主体
     */
    public static QFilter getOrgAuthWithCheckManagerFilter(String appId, String entityName) {
        return new QFilter("id", QCP.in, getAuthScopeModelWithCheckManager(appId, entityName).getOrgIds());
    }

    /**
     * @return 体系内当前用户可见的编报主体成员id
     */
    public static List<Long> getOrgAuthScopeBySystemId(String appId, String entityName, Long systemId) {
        // Takes the permission-filtered scope first, without the admin check, then keeps only the
        // members of the given system.
        UserAuthModel authModel = getAuthScopeModel(appId, entityName);
        List<Long> orgIds = new ArrayList<>();
        // Both conditions in the array must hold: member in scope and bodysystem equal to
        // systemId.
        for (DynamicObject row : QueryServiceHelper.query("fpm_member", "id", new QFilter[]{
                new QFilter("id", QCP.in, authModel.getOrgIds()), new QFilter("bodysystem", QCP.equals, systemId)})) {
            orgIds.add(row.getLong("id"));
        }
        return orgIds;
    }

    /**
     * @return 体系id在可见范围内的过滤条件，权限管理员可见全部体系
     */
    public static QFilter getSystemAuthWithCheckManagerFilter(String appId, String entityName) {
        return new QFilter("id", QCP.in, getSystemAuthScopeWithCheckManager(appId, entityName));
    }

    private static UserAuthModel toAuthModel(QFilter orgMemberFilter) {
        List<Long> orgIds = new ArrayList<>();
        Set<Long> systemIds = new LinkedHashSet<>();
        // Each row adds its member id and its system id. The set keeps a system shared by several
        // members only once.
        for (DynamicObject row : QueryServiceHelper.query("fpm_member", "id,bodysystem", orgMemberFilter.toArray())) {
            orgIds.add(row.getLong("id"));
            systemIds.add(row.getLong("bodysystem"));
        }
        List<Long> sortedSystemIds = new ArrayList<>();
        // The system query is skipped when no member is visible, so systemIds is then an empty
        // list.
        if (!systemIds.isEmpty()) {
            // The system query sorts ids by system number rather than member order. Ids with no
            // row in fpm_bodysysmanage drop out.
            for (DynamicObject row : QueryServiceHelper.query("fpm_bodysysmanage", "id",
                    new QFilter("id", QCP.in, systemIds).toArray(), "number")) {
                sortedSystemIds.add(row.getLong("id"));
            }
        }
        UserAuthModel authModel = new UserAuthModel();
        authModel.setOrgIds(orgIds);
        authModel.setSystemIds(sortedSystemIds);
        return authModel;
    }

    /**
     * @return 当前用户按业务对象的组织查看权限可见的编报主体成员id
     */
    public static List<Long> getOrgAuthScope(String appId, String entityName) {
        // Uses the permission-filtered scope, without the admin check.
        return getAuthScopeModel(appId, entityName).getOrgIds();
    }
}
