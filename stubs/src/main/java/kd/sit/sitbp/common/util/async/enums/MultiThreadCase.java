// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util.async.enums;

/** How a multi-thread task splits its work (see MultiThreadTaskExecutor). */
public enum MultiThreadCase {
    /** The task's own action produces the batches. */
    BY_ACTION
}
