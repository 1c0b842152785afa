package kd.tmc.fpm.business.spread.update;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * How a typed value is taken into a cell: an amount cell takes a number (blank clears it) and keeps its old value with
 * an error for anything else; other cells take the text as typed.
 */
public class CellValueUpdateFactory {

    public static ICellValueUpdate createCellValueUpdateInstance(CellValueEvent event, Cell originCell) {
        if (originCell.getCellType() == CellTypeEnum.AMOUNT) {
            return () -> updateAmount(event, originCell);
        }
        return () -> result(originCell, event.getNewValue(), null);
    }

    private static CellUpdateResult updateAmount(CellValueEvent event, Cell originCell) {
        Object newValue = event.getNewValue();
        String text = newValue == null ? "" : newValue.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return result(originCell, null, null);
        }
        try {
            return result(originCell, new BigDecimal(text), null);
        } catch (NumberFormatException e) {
            String msg = String.format(ResManager.loadKDString("单元格【%s】请输入数值。", "CellValueUpdateFactory_0", "tmc-fpm-business"),
                    ExcelUtils.xy2Pos(originCell.getCol(), originCell.getRow()));
            return result(originCell, originCell.getValue(), msg);
        }
    }

    private static CellUpdateResult result(Cell originCell, Object value, String errMsg) {
        Cell cell = new Cell(originCell.getRow(), originCell.getCol(), value);
        cell.setNewValue(value);
        cell.setCellType(originCell.getCellType());
        return new CellUpdateResult(cell, errMsg);
    }
}
