// Stand-in for the sibling module's database routes (kd.tmc.fbp).
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute SYS = DBRoute.of("sys");
}
