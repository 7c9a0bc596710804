// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.db;

import java.io.Serializable;

/** Names the database a statement runs on (the stand-in has one database; the route is kept as a name). */
public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && String.valueOf(routeKey).equals(String.valueOf(((DBRoute) o).routeKey));
    }

    @Override
    public int hashCode() {
        return String.valueOf(routeKey).hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
