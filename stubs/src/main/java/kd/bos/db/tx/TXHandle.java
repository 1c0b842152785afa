// Stand-in for the host platform's transaction handle (kd.bos): the in-memory store has no transactions, so closing ends nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
