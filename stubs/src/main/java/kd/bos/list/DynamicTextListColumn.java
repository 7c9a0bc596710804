// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** A list column whose text is computed per row. */
public class DynamicTextListColumn extends ListColumn {
}
