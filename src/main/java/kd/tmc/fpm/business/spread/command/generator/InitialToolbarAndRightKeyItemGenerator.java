/*
 * Builds a one-node chain that sets the spreadsheet's context menu from a default list, optional
 * extra items and optional items to hide.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * 初始化电子表格的右键菜单：默认菜单项（粘贴、清除内容）加上额外项，去掉要隐藏的项。
 */
public class InitialToolbarAndRightKeyItemGenerator {

    /**
     * Arrays.asList makes a fixed-size list, which is why generatorChain copies it before adding.
     */
    private static final List<ContextMenuItemsEnum> DEFAULT_ITEMS = Arrays.asList(ContextMenuItemsEnum.PASTEALL,
            ContextMenuItemsEnum.CLEARCONTENTS);

    private final List<ContextMenuItemsEnum> extraMenuItems;
    private final List<ContextMenuItemsEnum> hideItems;

    /**
     * With no extras and nothing hidden, the menu is just paste and clear contents.
     */
    public InitialToolbarAndRightKeyItemGenerator() {
        this(null, null);
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems) {
        this(extraMenuItems, null);
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems, List<ContextMenuItemsEnum> hideItems) {
        this.extraMenuItems = extraMenuItems;
        this.hideItems = hideItems;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        // A copy, so the shared defaults are never changed by extras or hiding.
        List<ContextMenuItemsEnum> items = new ArrayList<>(DEFAULT_ITEMS);
        if (extraMenuItems != null) {
            // Extra items already in the list are skipped, so the menu has no duplicates and the
            // defaults come first.
            extraMenuItems.stream().filter(item -> !items.contains(item)).forEach(items::add);
        }
        if (hideItems != null) {
            // Hiding is applied after the extras, so it can remove default items too. For example,
            // extras [CLEARCONTENTS] and hide [PASTEALL] leave [CLEARCONTENTS].
            items.removeAll(hideItems);
        }
        return new AbsSpreadCommand(invoker) {
            @Override
            protected void doCommand() {
                // The list is fixed when the chain is built; changes to the constructor lists
                // after that have no effect.
                invoker.setContextMenuItems(items);
            }
        };
    }
}
