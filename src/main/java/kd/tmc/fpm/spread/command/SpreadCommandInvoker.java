/*
 * Wraps one spreadsheet control on a form, named by its key, and turns each Java call into a named
 * client method call with its arguments. Every public method goes through invoke, which looks up
 * the view's client proxy on each call. Several methods first reshape their input into lists of
 * maps with short keys such as r, c and v. All methods return void, so none reads anything back
 * from the sheet.
 */
package kd.tmc.fpm.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

/**
 * 向页面上的电子表格控件发送命令（单元格值、样式、合并、锁定、行列显隐、右键菜单等）。
 */
public class SpreadCommandInvoker {

    private final IFormView view;
    private final String spreadKey;

    public SpreadCommandInvoker(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Arguments pass as varargs, so one list travels as a single argument, while setCellFormulas
     * can send a sheet name and the data as two.
     */
    protected void invoke(String method, Object... args) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(spreadKey, method, args);
    }

    /** 按客户端回传的表格JSON重建电子表格。 */
    public void rebuildSpread(String json) {
        invoke("rebuildSpread", json);
    }

    public void print() {
        invoke("print");
    }

    /** 追加行、列到指定数量。 */
    public void appendRowCols(int rowCount, int colCount) {
        // LinkedHashMap keeps keys in insertion order, here rows then cols.
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("rows", rowCount);
        args.put("cols", colCount);
        invoke("appendRowCols", args);
    }

    /** 删除行、列（清空旧表格区域）。 */
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("rows", rows);
        args.put("cols", cols);
        invoke("deleteRowCol", args);
    }

    /** 写单元格值：有显示值时显示显示值。 */
    public void updateCellValue2(List<Cell> cells) {
        List<Map<String, Object>> data = new ArrayList<>(cells.size());
        for (Cell cell : cells) {
            // Null entries are skipped, so the sent list can be shorter than cells.
            if (cell == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("r", cell.getRow());
            item.put("c", cell.getCol());
            // The display value wins when non-null; e.g. value 1000 with display value "1,000"
            // sends "1,000", and a null display value sends 1000.
            item.put("v", cell.getDisplayValue() != null ? cell.getDisplayValue() : cell.getValue());
            data.add(item);
        }
        invoke("updateCellValue", data);
    }

    public void setSpan(List<CellArea> areas) {
        invoke("setSpan", areas);
    }

    public void setCellStyle(List<AreasStyle> styles) {
        invoke("setCellStyle", styles);
    }

    public void setRowsAutoFit(List<Integer> rows) {
        invoke("autoFitRows", rows);
    }

    public void setColsAutoFit(List<Integer> cols) {
        invoke("autoFitCols", cols);
    }

    public void lockSheets(List<String> sheetNames) {
        invoke("lockSheets", sheetNames);
    }

    public void unlockSheets(List<String> sheetNames) {
        invoke("unlockSheets", sheetNames);
    }

    public void setRowsVisible(List<Integer> rows, boolean visible) {
        // The flag picks the client method name; e.g. visible false with rows [2, 3] sends
        // hideRows with that list.
        invoke(visible ? "showRows" : "hideRows", rows);
    }

    public void setColsVisible(List<Integer> cols, boolean visible) {
        invoke(visible ? "showCols" : "hideCols", cols);
    }

    /** 设置右键菜单项。 */
    public void setContextMenuItems(List<ContextMenuItemsEnum> items) {
        // Each enum constant becomes a map with key from getNumber and text from getName, in list
        // order.
        invoke("setContextMenuItems", items.stream().map(item -> {
            Map<String, Object> menu = new LinkedHashMap<>();
            menu.put("key", item.getNumber());
            menu.put("text", item.getName());
            return menu;
        }).collect(Collectors.toList()));
    }

    /**
     * 隐藏右键菜单的子菜单项。
     *
     * @param parentKey 父菜单项，null为顶层
     * @param items 每项为一组菜单编码
     */
    public void hideContextSubMenuItems(String parentKey, List<String[]> items) {
        Map<String, Object> args = new LinkedHashMap<>();
        // A null parent key is put in the map as is and stands for the top level.
        args.put("parent", parentKey);
        args.put("items", items);
        invoke("hideContextMenuItems", args);
    }

    /** 设置单元格公式（页签为空时为当前页签）。 */
    public void setCellFormulas(String sheetName, List<FormulaCell> formulaCells) {
        List<Map<String, Object>> data = new ArrayList<>(formulaCells.size());
        // Entries are not null-checked here, unlike in updateCellValue2, so each must be non-null.
        for (FormulaCell cell : formulaCells) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("r", cell.getRow());
            item.put("c", cell.getCol());
            item.put("formula", cell.getFormula());
            data.add(item);
        }
        // A null sheet name sends only the data; otherwise the sheet name goes first as its own
        // argument.
        if (sheetName == null) {
            invoke("setFormula", data);
        } else {
            invoke("setFormula", sheetName, data);
        }
    }

    /** 在状态栏显示文本。 */
    public void showStatusBar(List<String> texts) {
        invoke("showStatusBar", texts);
    }
}
