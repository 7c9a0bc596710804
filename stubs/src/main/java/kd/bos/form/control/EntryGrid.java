// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

/** The grid of an entry on a bill/base form. State and selection live in AbstractGrid. */
public class EntryGrid extends AbstractGrid {
}
