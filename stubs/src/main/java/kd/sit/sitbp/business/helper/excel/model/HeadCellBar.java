// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellBar {
}
