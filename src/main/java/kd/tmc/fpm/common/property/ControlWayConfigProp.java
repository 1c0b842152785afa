/*
 * Holds the fixed field lists that a control-way config copies into a new bill, grouped by where
 * the fields sit.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 管控方式配置（fpm_controlwayconfig）的字段标识。
 */
public class ControlWayConfigProp {

    /**
     * 复制新增时从源单据带入的字段：键为分录标识（空串表示表头），值为该处的字段标识。
     * 分录字段按行号逐行带入。
     */
    public static final Map<String, List<String>> COPY_PROP_MAP;

    static {
        // The linked map keeps head fields ahead of the tree entry. The map and each list are
        // wrapped read-only, so any change attempt throws UnsupportedOperationException.
        Map<String, List<String>> map = new LinkedHashMap<>(4);
        map.put("", Collections.unmodifiableList(Arrays.asList("reporttype", "unavailablewarn", "comment")));
        map.put("treeentryentity", Collections.unmodifiableList(Arrays.asList(
                "entry_controlintensity", "entry_controlcoefficient", "entry_detailcontrol", "entry_detailcontrolbasis")));
        COPY_PROP_MAP = Collections.unmodifiableMap(map);
    }
}
