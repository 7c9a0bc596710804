/*
 * Immutable, serializable description of an insurance item. It holds a primitive id, a name and a
 * number, plus a rounding mode and a decimal scale as boxed integers that may be null.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

/**
 * 参保项目：id、名称、编码及其舍入方式与精度
 */
public class InsuranceItemVo implements Serializable {

    private static final long serialVersionUID = 6052873493851287764L;

    /**
     * Primitive long, so an item can never have a null id.
     */
    private final long id;

    private final String name;

    private final String number;

    /**
     * Rounding code, kept as given; this class does not interpret it.
     */
    private final Integer round;

    private final Integer scale;

    public InsuranceItemVo(long id, String name, String number, Integer round, Integer scale) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.round = round;
        this.scale = scale;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Integer getRound() {
        return round;
    }

    public Integer getScale() {
        return scale;
    }
}
