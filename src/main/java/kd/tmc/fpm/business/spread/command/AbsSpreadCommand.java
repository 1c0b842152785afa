/*
 * A singly linked chain of spreadsheet commands. execCommand runs this node's doCommand and then
 * the next node's, down to the tail, and appendTailCommand hangs a new node after the current last
 * one.
 */
package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 命令链节点：先执行自身，再执行下一节点。
 */
public abstract class AbsSpreadCommand implements ISpreadCommand {

    protected final SpreadCommandInvoker invoker;
    /**
     * Null while this node is the tail.
     */
    private AbsSpreadCommand next;

    protected AbsSpreadCommand(SpreadCommandInvoker invoker) {
        this.invoker = invoker;
    }

    /** 本节点的命令。 */
    protected abstract void doCommand();

    @Override
    public void execCommand() {
        // Runs this node first, so later nodes act on the sheet as this node left it.
        doCommand();
        if (next != null) {
            next.execCommand();
        }
    }

    @Override
    public void appendTailCommand(AbsSpreadCommand command) {
        // Walks the chain recursively to its tail, so appending to a chain of n nodes takes n
        // steps.
        if (next == null) {
            next = command;
        } else {
            next.appendTailCommand(command);
        }
    }
}
