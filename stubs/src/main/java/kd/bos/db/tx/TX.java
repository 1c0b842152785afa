// Stand-in for the host platform's transaction scope (kd.bos).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
