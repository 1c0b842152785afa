package kd.tmc.fpm.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Reads members from a data row's dimensions and members (two lists, parallel by position).
 */
public class DimensionInfoHelper {

    /**
     * @return the member of the first dimension of the type; null when the row has none
     */
    public static Object getMainDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType) {
        for (int i = 0; i < dimList.size(); i++) {
            if (dimList.get(i).getDimType() == dimType) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * @return the member of the dimension of the type and detail type; null when the row has none
     */
    public static Object getDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim dim = dimList.get(i);
            if (dim.getDimType() == dimType && Objects.equals(dim.getDetailDimType(), detailDimType)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * @return the member as text: a base data row's name, a date as yyyy-MM-dd, else the value itself; null when none
     */
    public static String getDimValDisplayName(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        Object value = getDimVal(dimList, dimValList, dimType, detailDimType);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value == null ? null : value.toString();
    }
}
