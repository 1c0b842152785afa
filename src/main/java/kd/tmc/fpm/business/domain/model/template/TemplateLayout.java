/*
 * Describes where each dimension of a template sits and how it is shown, as a serializable list of
 * LayoutInfo entries that each name their dimension by id; Lombok generates the accessors.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import lombok.Getter;
import lombok.Setter;

/**
 * The dimension layout of a template: where each dimension sits and how it is shown.
 */
@Getter
@Setter
public class TemplateLayout implements Serializable {

    private List<LayoutInfo> dimLayoutInfoList = new ArrayList<>();

    @Getter
    @Setter
    public static class LayoutInfo implements Serializable {
        private Long dimensionId;
        private DimLocation dimLocation;
        private int level;
        private boolean expand;
        private boolean includeSum;
        /**
         * Like the other lists here, it starts empty rather than null.
         */
        private List<Long> expandMembers = new ArrayList<>();
        /**
         * A new entry is visible until set otherwise.
         */
        private boolean visible = true;
        private TemplateDimMemScopeType scopeType;
        private boolean filterDim;
        private List<Long> defaultFilter = new ArrayList<>();
    }
}
