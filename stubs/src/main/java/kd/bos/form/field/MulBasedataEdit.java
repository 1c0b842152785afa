// Stand-in for the host platform's multi-select base data field editor (kd.bos): a base data field that holds several rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
