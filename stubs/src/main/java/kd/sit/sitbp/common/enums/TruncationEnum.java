// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Truncation rules of an insurance standard ("roundtype"): each code stands for a number of
 * decimals and a rounding mode together. Seeds and standards use these codes.
 */
public enum TruncationEnum {

    /** 四舍五入到元 */
    HALF_UP_YUAN("1", 0, RoundingMode.HALF_UP),
    /** 四舍五入到角 */
    HALF_UP_JIAO("2", 1, RoundingMode.HALF_UP),
    /** 四舍五入到分 */
    HALF_UP_FEN("3", 2, RoundingMode.HALF_UP),
    /** 见角进元 */
    UP_YUAN("4", 0, RoundingMode.UP),
    /** 舍角取元 */
    DOWN_YUAN("5", 0, RoundingMode.DOWN),
    /** 见分进角 */
    UP_JIAO("6", 1, RoundingMode.UP),
    /** 舍分取角 */
    DOWN_JIAO("7", 1, RoundingMode.DOWN);

    private final String code;
    private final int scale;
    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    public String getCode() {
        return code;
    }

    /** The rule of that code, or null for an unknown code. */
    public static TruncationEnum getByCode(String code) {
        for (TruncationEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The value truncated by the rule of the code; a null value gives null.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        TruncationEnum rule = getByCode(code);
        if (rule == null) {
            throw new IllegalArgumentException("unknown truncation code: " + code);
        }
        return value == null ? null : value.setScale(rule.scale, rule.mode);
    }
}
