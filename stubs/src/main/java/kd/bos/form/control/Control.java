// Stand-in for the host platform's control (kd.bos): keeps its key, its listeners and its visible/enable/lock state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.runner.Out;

public class Control {

    protected String key;
    protected transient IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private boolean visible = true;
    private boolean enable = true;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** Records what the control is sent, as the runner prints it. */
    protected void send(String what) {
        Out.line("control " + key + ": " + what);
    }

    /** A method called on the control's client side (e.g. a spreadsheet command): recorded with its arguments as JSON. */
    public void invoke(String methodName, Object... args) {
        send(methodName + " " + com.alibaba.fastjson.JSON.toJSONString(args == null || args.length != 1 ? args : args[0],
                com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Drops the listeners plug-ins registered (the host builds the control anew for each request); its other state stays. Subclasses drop theirs too. */
    public void clearListeners() {
        clickListeners.clear();
        itemClickListeners.clear();
    }

    /** A user's click: beforeClick to each listener (cancel honoured), then click. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            Out.line("click " + key + " cancelled");
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }
}
