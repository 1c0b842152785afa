// Stand-in for the host platform's date field editor (kd.bos): keeps the earliest date it lets the user pick.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.runner.Store;

public class DateEdit extends FieldEdit {

    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        send("minDate " + Store.print(minDate));
    }

    public Date getMinDate() {
        return minDate;
    }
}
