// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.constants;

/**
 * Entity numbers shared by the salary/insurance apps. The module implements or extends it for
 * its own names and declares every name it uses itself; nothing of it is read here.
 */
public interface SITEntityConstants {
}
