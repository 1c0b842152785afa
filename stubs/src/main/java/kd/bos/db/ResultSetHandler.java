// Stand-in for the host platform's result set handler (kd.bos): turns the rows of a raw query into a value.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
