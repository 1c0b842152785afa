/*
 * Serializable holder for one fpm_dimension row, filled in the constructor by querying that row by
 * id. The constructor fails when the row is gone; afterwards all fields are plain getters and
 * setters with no further queries.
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

/**
 * @description 维度信息带入实体
 */
public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = 1322854471336038303L;

    private String id;
    private String number;
    private String name;
    private String membermodel;
    /**
     * The constructor never sets this, so it stays false until setSysDimension is called.
     */
    private boolean isSysDimension;
    private String relBaseData; // 关联基础资料
    private String memberFrom;

    /**
     * The id must be a numeric string, since queryDimension parses it with Long.valueOf, which
     * throws NumberFormatException otherwise.
     */
    public DimensionInfo(String id) {
        this.id = id;

        DynamicObject ob = queryDimension();
        // A missing row, for example a dimension deleted after the page loaded, raises
        // KDBizException asking the user to refresh.
        if (ob == null) {
            throw new KDBizException(ResManager.loadKDString("该维度已不存在，请刷新。",
                "DimensionInfo_0", "tmc-fpm-formplugin", new Object[0]));
        }
        this.number = ob.getString("number");
        this.name = ob.getString("name");
        this.membermodel = ob.getString("number");
        this.memberFrom = ob.getString("memberfrom");
        this.relBaseData = ob.getString("relbasedata");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public boolean isSysDimension() {
        return isSysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        isSysDimension = sysDimension;
    }

    public String getRelBaseData() {
        return relBaseData;
    }

    public void setRelBaseData(String relBaseData) {
        this.relBaseData = relBaseData;
    }

    public String getMemberFrom() {
        return memberFrom;
    }

    public void setMemberFrom(String memberFrom) {
        this.memberFrom = memberFrom;
    }

    private DynamicObject queryDimension() {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", "=", Long.valueOf(this.id)));
        // Only these columns are read; queryOne returns the single matching row or null.
        String field = "id,number,name,relbasedata,memberfrom";
        return QueryServiceHelper.queryOne("fpm_dimension", field, qFilters.toArray(new QFilter[0]));
    }
}
