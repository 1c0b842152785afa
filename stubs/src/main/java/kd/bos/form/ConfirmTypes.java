// Stand-in for the host platform's confirm types (kd.bos).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Submit
}
