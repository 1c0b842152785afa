// Stand-in for the host platform's data entity base (kd.bos): an object with a primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
