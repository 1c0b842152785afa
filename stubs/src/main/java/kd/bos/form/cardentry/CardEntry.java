// Stand-in for the host platform's card entry (kd.bos): an entry shown as cards; selecting a card is a click on its row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** The card becomes selected (with the others or alone) and its row click is fired, as the client reports it back. */
    @Override
    public void selectRows(int row, boolean clearOthers) {
        super.selectRows(row, clearOthers);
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
