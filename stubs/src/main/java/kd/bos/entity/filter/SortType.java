// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.filter;

/** Sort order of a list column: ascending, descending, or not sortable. */
public enum SortType {
    ASC,
    DESC,
    NotOrder
}
