// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

/** Shared constants of the salary/insurance apps. */
public interface SITConstants {

    /** The database route of the salary/insurance tables. */
    DBRoute SIT_ROUTE = DBRoute.of("sit");
}
