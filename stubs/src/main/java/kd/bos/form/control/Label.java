// Stand-in for the host platform's label control (kd.bos): records the text it is given.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        send("text " + text);
    }
}
