// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.list;

/** The list page of a bill/base entity. */
public class ListView extends AbstractListView {
}
