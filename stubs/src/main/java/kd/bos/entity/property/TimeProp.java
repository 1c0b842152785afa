// Stand-in for the host platform's time field property (kd.bos): seconds of the day, as an Integer.
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {

    public TimeProp() {
    }

    public TimeProp(String name) {
        super(name);
    }
}
