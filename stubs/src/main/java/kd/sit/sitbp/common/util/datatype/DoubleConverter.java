// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/** Text to Double and Double to formatted text. */
public class DoubleConverter {

    /** The text as a Double; null or blank gives null. */
    public Double convert(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(text.trim()).doubleValue();
    }

    /** The number with a DecimalFormat pattern (e.g. "###,##0.00"); null gives null. */
    public String format(Object value, String pattern) {
        if (value == null) {
            return null;
        }
        Object number = value instanceof Number ? value : new BigDecimal(value.toString().trim());
        return new DecimalFormat(pattern).format(number);
    }
}
