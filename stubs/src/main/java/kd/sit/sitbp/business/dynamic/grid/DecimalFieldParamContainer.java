// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;

/** A decimal column of a run-time grid. */
public class DecimalFieldParamContainer extends EntryParamContainer {

    private int precision;
    private int scale;
    private boolean zeroShow;
    private boolean enableNull;
    private String textAlign;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public DynamicProperty createProp() {
        DecimalProp prop = named(new DecimalProp());
        prop.setPrecision(precision);
        prop.setScale(scale);
        return prop;
    }
}
