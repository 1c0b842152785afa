/*
 * A spreadsheet command that can run itself with its followers and grow a tail.
 */
package kd.tmc.fpm.business.spread.command;

/**
 * 电子表格命令链：执行本命令及其后接的命令。
 */
public interface ISpreadCommand {

    void execCommand();

    /** 在链尾追加命令。 */
    void appendTailCommand(AbsSpreadCommand command);
}
