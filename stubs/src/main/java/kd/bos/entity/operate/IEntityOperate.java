// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.operate;

/** An operation of an entity as a form runs it. */
public interface IEntityOperate {

    /** Whether the form skips its refresh after the operation (a list refreshes unless told not to). */
    void setCancelRefresh(boolean cancelRefresh);

    boolean isCancelRefresh();
}
