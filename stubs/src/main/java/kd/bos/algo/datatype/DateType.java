// Stand-in for the host platform's algo date column type (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    public DateType() {
        super("Date");
    }
}
