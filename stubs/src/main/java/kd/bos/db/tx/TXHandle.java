// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.db.tx;

/**
 * A handle on a transaction scope opened by {@link TX#required()} or {@link TX#requiresNew()}. The code marks
 * it for rollback on failure, commits on success (optional: closing an unmarked scope commits) and always closes
 * it. A {@code required} scope inside another joins the outer transaction: marking it for rollback rolls the
 * whole transaction back.
 */
public class TXHandle implements AutoCloseable {

    private final TX.Transaction transaction;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Transaction transaction, boolean owner) {
        this.transaction = transaction;
        this.owner = owner;
    }

    public void markRollback() {
        transaction.rollbackOnly = true;
    }

    /** Ends the scope successfully; the transaction is committed when its outermost scope ends. */
    public void commit() {
        // the commit itself happens when the owning scope closes
    }

    /** Ends the scope: the owner of the transaction commits it, or rolls it back when marked. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this);
    }

    boolean isOwner() {
        return owner;
    }

    TX.Transaction getTransaction() {
        return transaction;
    }
}
