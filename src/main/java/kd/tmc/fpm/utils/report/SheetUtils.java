/*
 * Locks or unlocks named spreadsheet sheets by building a LockSheetCmdChain with a flag (true
 * locks, false unlocks) and executing it through the given invoker. The overloads that take no
 * names target the SHEET_NAME constant, and the supplier overloads evaluate their predicate once
 * before delegating to the plain lock.
 */
package kd.tmc.fpm.utils.report;

import java.util.Arrays;
import java.util.function.Supplier;

import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class SheetUtils {

    public static final String SHEET_NAME = "Sheet1";

    public static void lockSheet(SpreadCommandInvoker invoker) {
        lockSheet(invoker, SHEET_NAME);
    }

    public static void lockSheet(SpreadCommandInvoker invoker, String... sheetNames) {
        // A null or empty name array returns before any command chain is built, so the invoker
        // receives no command.
        if (sheetNames == null || sheetNames.length == 0) {
            return;
        }
        LockSheetCmdChain cmdChain = new LockSheetCmdChain(invoker, Arrays.asList(sheetNames), true);
        cmdChain.execCommand();
    }

    public static void unLockSheet(SpreadCommandInvoker invoker) {
        unLockSheet(invoker, SHEET_NAME);
    }

    public static void unLockSheet(SpreadCommandInvoker invoker, String... sheetNames) {
        if (sheetNames == null || sheetNames.length == 0) {
            return;
        }
        LockSheetCmdChain cmdChain = new LockSheetCmdChain(invoker, Arrays.asList(sheetNames), false);
        cmdChain.execCommand();
    }

    // Locks the sheets only when the supplier yields true
    public static void lockSheet(SpreadCommandInvoker invoker, Supplier<Boolean> lockFunc) {
        lockSheet(invoker, lockFunc, SHEET_NAME);
    }

    public static void lockSheet(SpreadCommandInvoker invoker, Supplier<Boolean> lockFunc, String... sheetNames) {
        if (sheetNames == null || sheetNames.length == 0) {
            return;
        }
        if (lockFunc == null) {
            return;
        }
        // The supplier is called only after the name and null checks pass, and a null result
        // counts as false.
        Boolean lock = lockFunc.get();
        if (lock != null && lock) {
            lockSheet(invoker, sheetNames);
        }
    }
}
