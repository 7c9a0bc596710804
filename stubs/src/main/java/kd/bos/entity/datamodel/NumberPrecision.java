// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.math.BigDecimal;

/** A summary number with the number of decimals it is shown with. */
public class NumberPrecision implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal result;
    private int precision;

    public NumberPrecision() {
    }

    public NumberPrecision(BigDecimal result, int precision) {
        this.result = result;
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
