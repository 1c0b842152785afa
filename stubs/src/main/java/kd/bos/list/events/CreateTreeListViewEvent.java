// Stand-in for the host platform's tree list creation event (kd.bos): the list view being built, before its tree loads.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
