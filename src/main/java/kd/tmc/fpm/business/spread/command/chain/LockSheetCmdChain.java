/*
 * A chain node that locks or unlocks the named sheets in one call.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 锁定或解锁页签。
 */
public class LockSheetCmdChain extends AbsSpreadCommand {

    private final List<String> sheetNames;
    private final boolean lock;

    public LockSheetCmdChain(SpreadCommandInvoker invoker, List<String> sheetNames, boolean lock) {
        super(invoker);
        this.sheetNames = sheetNames;
        this.lock = lock;
    }

    @Override
    protected void doCommand() {
        // The flag is fixed when the node is built, so a node only ever locks or only ever
        // unlocks.
        if (lock) {
            invoker.lockSheets(sheetNames);
        } else {
            invoker.unlockSheets(sheetNames);
        }
    }
}
