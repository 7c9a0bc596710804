// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/**
 * A text field, with the length limits the designer set (0 for no minimum); a field designed without a maximum
 * holds what its column holds (the stand-in's columns are VARCHAR without a length).
 */
public class TextProp extends FieldProp {

    private int maxLenth = Integer.MAX_VALUE;
    private int minLenth;

    public TextProp() {
        setPropertyType(String.class);
    }

    public TextProp(String name) {
        this();
        setName(name);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
