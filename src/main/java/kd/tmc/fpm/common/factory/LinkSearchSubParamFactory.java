package kd.tmc.fpm.common.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.param.LinkSearchSubParam;

/**
 * Gives the link-search parameter of a link-search type, by the type name the host page was opened with.
 */
public class LinkSearchSubParamFactory {

    private static final String[] CAPTION_PROPS = {"name", "billno", "number"};

    /**
     * Every link-search type captions a bill's tab the same way: its name, else its bill number, else its number,
     * else its id.
     */
    public static LinkSearchSubParam getLinkSearchSubReportParam(String typeName) {
        return LinkSearchSubParamFactory::caption;
    }

    private static String caption(DynamicObject report) {
        for (String prop : CAPTION_PROPS) {
            String value = report.getString(prop);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return String.valueOf(report.getPkValue());
    }
}
