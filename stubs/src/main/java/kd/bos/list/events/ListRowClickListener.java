// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list.events;

/** Told when the user clicks a row of a list. */
public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }
}
