// Stand-in for the host platform's "move entry rows to the bottom" operation (kd.bos): the grid's selected rows move to the end of the entry.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class SetEntryBottom extends SetEntryTop {

    public SetEntryBottom(String entryKey, IFormView view) {
        super("setentrybottom", entryKey, view);
    }

    @Override
    public OperationResult invokeOperation() {
        move(false);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
