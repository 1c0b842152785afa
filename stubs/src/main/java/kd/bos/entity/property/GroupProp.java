// Stand-in for the host platform's group property (kd.bos): the list field a tree list groups its rows by, with its column type.
package kd.bos.entity.property;

public class GroupProp extends FieldProp {

    private final int dbType;

    public GroupProp(String name, int dbType) {
        super(name);
        this.dbType = dbType;
    }

    /** The column's java.sql.Types code. */
    public int getDbType() {
        return dbType;
    }
}
