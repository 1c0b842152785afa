/*
 * Serializable holder for one dimension member's id, number, name, level and parent id. The
 * two-argument constructor picks the dimension's metadata entity from memberKey through
 * DimsionEnums and loads the member by id. It throws KDBizException when the key matches no
 * dimension or no row is found. membersource and longnumber are filled only through their setters.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @description: 成员信息
 */
public class MemberInfo implements Serializable{

    private static final long serialVersionUID = -33535752942395897L;

    private String id;

    private String number;

    private String name;

    // 父级成员标识
    private String parentId;

    // 来源
    private String membersource;

    // 长编码
    private String longnumber;

    private int level;

    public MemberInfo() {
    }

    /**
     * id is set before the query because queryMember filters on it, and it must parse as a long or
     * Long.valueOf throws NumberFormatException.
     */
    public MemberInfo(String id, String memberKey) {
        this.id = id;
        DynamicObject ob = this.queryMember(memberKey);
        if (ob == null) {
            throw new KDBizException(ResManager.loadKDString("该成员已不存在，请刷新后重试。", "MemberInfo_0", "tmc-fpm-formplugin", new Object[0]));
        } else {
            this.number = ob.getString("number");
            this.name = ob.getString("name");
            this.level = ob.getInt("level");
            // parentId holds the string form of the queried parent column.
            this.parentId = ob.getString("parent");
        }
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMembersource() {
        return this.membersource;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    public String getLongnumber() {
        return this.longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getParentId() {
        return this.parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * An unknown memberKey returns null, which the constructor reports the same way as a missing
     * row.
     */
    private DynamicObject queryMember(String memberKey) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", "=", Long.valueOf(this.id)));
        String field = "id,number,name,level,parent";
        DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(memberKey);
        if (dimEnum == null) {
            return null;
        } else {
            String matedata = dimEnum.getMetadata();
            return QueryServiceHelper.queryOne(matedata, field, qFilters.toArray(new QFilter[0]));
        }
    }
}
