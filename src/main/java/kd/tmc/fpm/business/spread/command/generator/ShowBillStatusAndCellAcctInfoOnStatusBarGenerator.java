/*
 * Builds a one-node chain that shows the bill status and plan status texts on the spreadsheet
 * status bar.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * 在电子表格状态栏显示单据状态与计划状态。
 */
public class ShowBillStatusAndCellAcctInfoOnStatusBarGenerator {

    public AbsSpreadCommand generatorChain(SpreadCommandInvoker invoker, String billStatus, String planStatus) {
        // The label is loaded and joined when the chain is built. A null status is joined as the
        // text "null" by string concatenation.
        String billText = ResManager.loadKDString("单据状态：", "ShowBillStatusAndCellAcctInfoOnStatusBarGenerator_0", "tmc-fpm-business") + billStatus;
        String planText = ResManager.loadKDString("计划状态：", "ShowBillStatusAndCellAcctInfoOnStatusBarGenerator_1", "tmc-fpm-business") + planStatus;
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void doCommand() {
                // Both texts go in one call, bill status first.
                invoker.showStatusBar(Arrays.asList(billText, planText));
            }
        };
    }
}
