/*
 * Builds a FundPlanSystem for one system id. It reads the number and name from the system record,
 * then adds one main dimension with its members per fpm_dimension row. Last, it adds one detail
 * dimension per enabled detail plan field. Main dimensions precede detail ones in the list, and
 * each group is in id order. A system object is returned even when its record is missing; only the
 * number and name are then left unset.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 体系（fpm_bodysysmanage）及其维度的读取：主维度（fpm_dimension）带成员，明细维度取自明细计划字段（fpm_detailplanfields）
 */
public class DimensionRepository {

    public FundPlanSystem loadSystem(Long systemId) {
        DynamicObject systemObj = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        FundPlanSystem system = new FundPlanSystem();
        system.setId(systemId);
        if (systemObj != null) {
            system.setNumber(systemObj.getString("number"));
            system.setName(systemObj.getString("name"));
        }
        List<Dimension> dimList = new ArrayList<>();
        // Every dimension needs its own member query, so the number of queries grows with the
        // number of dimensions.
        DynamicObject[] dims = TmcDataServiceHelper.load("fpm_dimension", "id,number,name,basedata,bodysystem",
                new QFilter("bodysystem", "=", systemId).toArray(), "id");
        for (DynamicObject dim : dims) {
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dim.getString("basedata"));
            // The basedata code picks the member entity. A code DimsionEnums does not recognize
            // falls back to the custom dimension member entity.
            String memberEntity = dimEnum == null ? DimsionEnums.CUSTOM.getMetadata() : dimEnum.getMetadata();
            DynamicObject[] members = TmcDataServiceHelper.load(memberEntity, "id,number,name,parent",
                    new QFilter("dimension", "=", dim.getPkValue()).toArray(), "id");
            dimList.add(DimensionPOConverter.convertToMainDimension(dim, Arrays.asList(members)));
        }
        DynamicObject[] detailFields = TmcDataServiceHelper.load("fpm_detailplanfields", "id,name,detaildimtype,datatype,basedatatype,isshow",
                new QFilter("bodysys", "=", systemId).and("enable", "=", "1").toArray(), "id");
        for (DynamicObject field : detailFields) {
            Dimension dimension = new Dimension();
            dimension.setId(field.getLong("id"));
            dimension.setSystemId(systemId);
            dimension.setName(field.getString("name"));
            // The number of a detail dimension is its detail type code, so two fields of the same
            // type share a number.
            dimension.setNumber(field.getString("detaildimtype"));
            // The detail type and member type are looked up by code from detaildimtype and
            // datatype, and isshow becomes the dimension's visibility.
            dimension.setDimType(DimensionType.DETAILDIM);
            dimension.setDetailDimType(DetailDimType.getDimsionByNumber(field.getString("detaildimtype")));
            dimension.setMemberType(MemberType.getDimsionByNumber(field.getString("datatype")));
            dimension.setBaseDataType(field.getString("basedatatype"));
            dimension.setVisible(field.getBoolean("isshow"));
            dimList.add(dimension);
        }
        system.setDimList(dimList);
        return system;
    }
}
