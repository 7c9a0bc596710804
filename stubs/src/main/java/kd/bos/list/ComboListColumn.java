// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** A list column showing a combo (drop-down) field by its item caption. */
public class ComboListColumn extends ListColumn {
}
