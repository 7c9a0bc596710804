// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;

/**
 * The rounding choices of an item ("dataround" basedata): the id of the row and the BigDecimal
 * rounding mode it stands for. Seeds give the rows these ids.
 */
public enum DataRoundEnum {

    /** 四舍五入 */
    HALF_UP(1010L, BigDecimal.ROUND_HALF_UP),
    /** 向上进位 */
    UP(1020L, BigDecimal.ROUND_UP),
    /** 向下舍去 */
    DOWN(1030L, BigDecimal.ROUND_DOWN);

    private final long id;
    private final int round;

    DataRoundEnum(long id, int round) {
        this.id = id;
        this.round = round;
    }

    /** The BigDecimal rounding mode of that row id, or null for an unknown id. */
    public static Integer roundById(long id) {
        for (DataRoundEnum value : values()) {
            if (value.id == id) {
                return value.round;
            }
        }
        return null;
    }
}
