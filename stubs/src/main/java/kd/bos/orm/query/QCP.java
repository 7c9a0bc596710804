// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.orm.query;

/** Compare operators of a {@link QFilter}. */
public final class QCP {

    /**
     * This stub has fewer operators than the platform QCP, which also has not_equals, large_than
     * and less_than.
     */
    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
    public static final String not_like = "not like";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";
    public static final String match = "match";

    private QCP() {
    }
}
