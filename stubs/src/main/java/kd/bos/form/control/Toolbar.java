// Stand-in for the host platform's toolbar (kd.bos).
package kd.bos.form.control;

public class Toolbar extends Control {
}
