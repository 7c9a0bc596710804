/*
 * Holds one shared string constant that names the business module.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

public interface IHCSIErrInfoEnum {

    String SIT_HCSI_BUSINESS = "sit-hcsi-business";
}
