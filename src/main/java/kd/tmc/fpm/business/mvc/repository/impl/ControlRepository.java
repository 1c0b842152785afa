/*
 * Finds the control way configuration that applies to one report organization. Candidates are the
 * system's enabled configurations that list the report type, read in id order. The first candidate
 * naming the organization in its organization entry wins. Otherwise the earliest candidate with an
 * empty organization entry applies, and otherwise the result is null.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;

/**
 * 管控方式配置（fpm_controlwayconfig）：bodysys、enable、periodstrategy（期间管控策略）、适用的编报类型 reporttype（多选，fbasedataid）、
 * 编报主体分录 entryentity（entry_reportorg，为空时适用于全部编报主体）、科目分录 treeentryentity（entry_subjectnumber、
 * entry_controlintensity、entry_controlcoefficient、entry_detailcontrolbasis）。
 */
public class ControlRepository implements IControlRepository {

    @Override
    public DynamicObject loadControlWayConfig(Long systemId, Long reportTypeId, Long reportOrgId) {
        // enable is compared with the string "1"; reporttype is multi-select, so it matches on
        // fbasedataid.
        QFilter filter = new QFilter("bodysys", "=", systemId).and("enable", "=", "1")
                .and("reporttype.fbasedataid", "=", reportTypeId);
        DynamicObject forAllOrgs = null;
        String selectFields = "id,bodysys,enable,periodstrategy,reporttype,entryentity.entry_reportorg,"
                + "treeentryentity.entry_subjectnumber,treeentryentity.entry_controlintensity,"
                + "treeentryentity.entry_controlcoefficient,treeentryentity.entry_detailcontrolbasis";
        for (DynamicObject config : BusinessDataServiceHelper.load("fpm_controlwayconfig", selectFields, filter.toArray(), "id")) {
            if (config.getDynamicObjectCollection("entryentity").isEmpty()) {
                // Only the first organization-wide candidate is kept, and it is returned only when
                // no candidate names the organization. Example: config 5 has no org rows and
                // config 7 has org 100; org 100 gets 7 and org 200 gets 5.
                forAllOrgs = forAllOrgs == null ? config : forAllOrgs;
            } else if (config.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(row -> Objects.equals(row.getLong("entry_reportorg"), reportOrgId))) {
                return config;
            }
        }
        return forAllOrgs;
    }
}
