package kd.tmc.fpm.spread.widget;

/**
 * 单元格类型：决定单元格在电子表格中的编辑方式。
 */
public enum CellTypeEnum {
    /** 文本 */
    TEXT,
    /** 金额 */
    AMOUNT,
    /** F7选择控件 */
    F7WIDGET,
    /** 下拉框控件 */
    DOWNBOXWIDGET,
    /** 多类型控件 */
    MUTITYPEWIDGET
}
