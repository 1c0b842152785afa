/*
 * Links dimension member filtering to the "bodysysmanage" property and keeps the period and metric
 * dimensions out of the dimension items offered.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 维度成员过滤器插件
 */
public class DimensionMemberFilterPlugin extends FpmBaseFilterPlugin {

    @Override
    protected String getBodySystemProp() {
        return "bodysysmanage";
    }

    @Override
    protected List<DynamicObject> filterDimItemsList(List<DynamicObject> dbDataList) {
        // A record with a null basedata passes both checks, because neither comparison treats null
        // as equal.
        return dbDataList.stream()
                .filter(e->!DimsionEnums.PERIOD.getNumber().equals(e.get("basedata")))
                .filter(e->!Objects.equals(DimsionEnums.METRIC.getNumber(), e.getString("basedata")))
                .collect(Collectors.toList());
    }
}
