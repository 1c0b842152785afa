// Stand-in for the host platform's card entry (kd.bos): an entry shown as cards; selecting a card is a click on its row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** The card becomes selected (with the others or alone) and its row click is fired, as the client reports it back. */
    @Override
    public void selectRows(int row, boolean clearOthers) {
        super.selectRows(row, clearOthers);
        if (view != null && view.getModel() != null && row >= view.getModel().getEntryRowCount(key)) {
            // no card on that row: the client reports no click back
            return;
        }
        entryRowClick(row);
    }

    /** The card alone becomes selected and its row click is fired, as the client reports it back. */
    public void selectCard(int row) {
        selectRows(row, true);
    }

    /** The cards' selection state is cleared. */
    public void clearEntryState() {
        send("clearEntryState");
    }
}
