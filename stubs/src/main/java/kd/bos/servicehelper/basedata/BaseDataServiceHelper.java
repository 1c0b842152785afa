// Stand-in for the host platform's base data service (kd.bos): exchange rates from the store's bd_exrate rows, base data usable by an organisation.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class BaseDataServiceHelper {

    /**
     * The rate of the table from one currency to another on a date: the bd_exrate row (exratetable, orgcur, cur,
     * excval, effectdate) of that pair with the latest effectdate not after the date; null when there is none.
     */
    public static BigDecimal getExchangeRate(Long rateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : Store.get().select("bd_exrate", new QFilter("exratetable", "=", rateTableId),
                new QFilter("orgcur", "=", sourceCurrencyId), new QFilter("cur", "=", targetCurrencyId))) {
            Date effect = row.getDate("effectdate");
            if ((effect == null || date == null || !effect.after(date))
                    && (best == null || effect != null && (best.getDate("effectdate") == null || effect.after(best.getDate("effectdate"))))) {
                best = row;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    /** The rows of a base data entity an organisation may use: those it created, and those no organisation owns (shared). */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null"));
    }
}
