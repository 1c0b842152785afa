// Stand-in for the host platform's transaction scope (kd.bos).
package kd.bos.db.tx;

public class TX {

    /** A new transaction of its own. */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
