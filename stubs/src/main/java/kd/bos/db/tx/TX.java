// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.orm.store.Database;

/**
 * Transaction scopes, per thread, on the stand-in's one database connection. {@link #required()} joins the
 * thread's current transaction or starts one; {@link #requiresNew()} starts one. The outermost transaction turns
 * the connection's auto-commit off and commits (or rolls back, when marked) when its owning scope closes. With one
 * connection a transaction started inside another is a savepoint of it: rolled back alone when marked, but made
 * durable only with the outer transaction.
 */
public final class TX {

    /** One transaction: several scopes may share it. */
    static final class Transaction {
        boolean rollbackOnly;
        /** This transaction switched auto-commit off (it is the outermost one). */
        boolean began;
        Savepoint savepoint;

        void begin() {
            Connection c = Database.get().connection();
            synchronized (Database.get()) {
                try {
                    if (c.getAutoCommit()) {
                        c.setAutoCommit(false);
                        began = true;
                    } else {
                        savepoint = c.setSavepoint();
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("cannot begin a transaction: " + e.getMessage(), e);
                }
            }
        }

        void end() {
            Connection c = Database.get().connection();
            synchronized (Database.get()) {
                try {
                    if (began) {
                        try {
                            if (rollbackOnly) {
                                c.rollback();
                            } else {
                                c.commit();
                            }
                        } finally {
                            c.setAutoCommit(true);
                        }
                    } else if (savepoint != null) {
                        if (rollbackOnly) {
                            c.rollback(savepoint);
                        } else {
                            c.releaseSavepoint(savepoint);
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("cannot end a transaction: " + e.getMessage(), e);
                }
            }
        }
    }

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = new ThreadLocal<Deque<TXHandle>>() {
        @Override
        protected Deque<TXHandle> initialValue() {
            return new ArrayDeque<TXHandle>();
        }
    };

    private TX() {
    }

    public static TXHandle required() {
        Deque<TXHandle> scopes = SCOPES.get();
        TXHandle current = scopes.peek();
        TXHandle h = current == null ? new TXHandle(newTransaction(), true)
                : new TXHandle(current.getTransaction(), false);
        scopes.push(h);
        return h;
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(newTransaction(), true);
        SCOPES.get().push(h);
        return h;
    }

    private static Transaction newTransaction() {
        Transaction t = new Transaction();
        t.begin();
        return t;
    }

    static void end(TXHandle handle) {
        Deque<TXHandle> scopes = SCOPES.get();
        scopes.remove(handle);
        if (scopes.isEmpty()) {
            SCOPES.remove();
        }
        if (handle.isOwner()) {
            handle.getTransaction().end();
        }
    }
}
