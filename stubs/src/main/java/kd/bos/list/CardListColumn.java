// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** A list column shown as a card. */
public class CardListColumn extends ListColumn {
}
