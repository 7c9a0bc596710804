// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** The row-operation column of a list (links such as edit/delete per row). */
public class ListOperationColumn extends ListColumn {
}
