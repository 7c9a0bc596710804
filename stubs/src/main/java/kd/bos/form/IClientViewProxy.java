// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

/** The client-side state of a view (grid states, pending client actions). Implemented by the view side (issue 5). */
public interface IClientViewProxy {
}
