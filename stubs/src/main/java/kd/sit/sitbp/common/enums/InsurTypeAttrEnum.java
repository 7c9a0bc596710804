// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

/**
 * Attributes of an insurance type (columns of a social-insurance base or result); the id is the
 * id of the attribute's basedata row. The module names 1010 (personal contribution base) and
 * 1020 (company contribution base); seeds give the other rows 1030-1060 as listed here.
 */
public enum InsurTypeAttrEnum {

    PAY_BASE_OF_EMPLOYEE(1010L),
    PAY_BASE_OF_COMPANY(1020L),
    PAY_AMOUNT_OF_EMPLOYEE(1030L),
    PAY_AMOUNT_OF_COMPANY(1040L),
    COMP_AMOUNT_OF_EMPLOYEE(1050L),
    COMP_AMOUNT_OF_COMPANY(1060L);

    private final long id;

    InsurTypeAttrEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
