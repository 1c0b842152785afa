// Stand-in for the host platform's spreadsheet event (kd.bos): a spreadsheet action such as a context menu item; its source is the spreadsheet control.
package kd.bos.form.spread.event;

import java.util.EventObject;

public class SpreadEvent extends EventObject {

    public SpreadEvent(Object source) {
        super(source);
    }
}
