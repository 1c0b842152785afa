// Stand-in for the host platform's time field editor (kd.bos): the value is the seconds of the day.
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
