package kd.sit.hcsi.formplugin.web.cal;

import kd.sit.hcsi.formplugin.web.common.F7ListExportPlugin;

/**
 * 社保福利发放记录明细导出插件
 */
public class SocialInsuranceGenDetailExportPlugin extends F7ListExportPlugin {

}
