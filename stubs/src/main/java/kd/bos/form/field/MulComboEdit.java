// Stand-in for the host platform's multi-select drop-down field editor (kd.bos): a drop-down whose value holds several items.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
