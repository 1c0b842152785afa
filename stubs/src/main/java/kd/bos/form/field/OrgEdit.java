// Stand-in for the host platform's organisation field editor (kd.bos): a base data editor for organisations.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
