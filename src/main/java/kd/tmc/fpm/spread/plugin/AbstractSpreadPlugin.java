/*
 * Connects a form plugin to one spreadsheet control. Commands go out through a
 * SpreadCommandInvoker that is built on first use. Custom events come back through customEvent,
 * but only when their key equals getSpreadKey. customEvent parses the fastjson arguments and
 * routes each event to an overridable hook. For menu clicks and ask-execute requests it instead
 * calls a public method found by name through reflection. The current selection lives in the page
 * cache as JSON under one key. Each select event writes it, afterCreateNewData clears it, and
 * getSpreadSelector reads it back.
 */
package kd.tmc.fpm.spread.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.SpreadEvent;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 电子表格页面插件基类：经命令调用器向电子表格控件发送命令，并把控件的事件（单元格值变更、选区变化、
 * 单元格F7、右键菜单、执行前询问）分发到子类的处理方法。
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {

    /**
     * Page cache key for the last selection, stored as a JSON SpreadSelector.
     */
    private static final String SELECTOR_CACHE = "spread_selector";

    /**
     * Built on first use by getSpreadCommandInvoker, so getView and getSpreadKey must already work
     * by then.
     */
    private SpreadCommandInvoker spreadCommandInvoker;

    /** 电子表格控件标识 */
    protected abstract String getSpreadKey();

    public SpreadCommandInvoker getSpreadCommandInvoker() {
        if (spreadCommandInvoker == null) {
            spreadCommandInvoker = new SpreadCommandInvoker(getView(), getSpreadKey());
        }
        return spreadCommandInvoker;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新页面从A1单元格选中开始
        getPageCache().remove(SELECTOR_CACHE);
    }

    /** 当前选区；未选择时为A1单元格。 */
    public SpreadSelector getSpreadSelector() {
        // Each call parses a fresh object, so changing the returned selector does not update the
        // cache. With nothing cached the result is (0,0,0,0), the single cell A1.
        String cache = getPageCache().get(SELECTOR_CACHE);
        return cache == null ? new SpreadSelector(0, 0, 0, 0) : JSON.parseObject(cache, SpreadSelector.class);
    }

    /**
     * 显示或隐藏空行。
     */
    public void controlEmptyRow(boolean show, SpreadCommandInvoker invoker, Collection<Integer> rows) {
        // Null or empty input sends no command to the control.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // The rows are copied into a list in the collection's iteration order.
        invoker.setRowsVisible(new ArrayList<>(rows), show);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events from other controls on the page are dropped. getSpreadKey must not return null
        // here.
        if (!getSpreadKey().equals(e.getKey())) {
            return;
        }
        String args = e.getEventArgs();
        switch (e.getEventName()) {
            case "updateValue":
                // Each array element becomes one CellValueEvent, and the subclass gets the whole
                // batch in one call.
                cellValueUpdate(toCellValueEvents(JSON.parseArray(args)));
                break;
            case "select":
                JSONObject area = JSON.parseObject(args);
                int r = area.getIntValue("r");
                int c = area.getIntValue("c");
                // Counts below 1 are raised to 1, and the stored ends are inclusive. For example
                // r=2, c=1, rc=3, cc=0 gives rows 2 to 4 and columns 1 to 1.
                int rc = Math.max(area.getIntValue("rc"), 1);
                int cc = Math.max(area.getIntValue("cc"), 1);
                getPageCache().put(SELECTOR_CACHE, JSON.toJSONString(new SpreadSelector(r, r + rc - 1, c, c + cc - 1)));
                break;
            case "f7Click":
                JSONObject pos = JSON.parseObject(args);
                spreadF7Click(pos.getIntValue("r"), pos.getIntValue("c"));
                break;
            case "lookUpData":
                JSONObject lookUp = JSON.parseObject(args);
                spreadF7LookUpData(new LookUpDataArgs(lookUp.getIntValue("r"), lookUp.getIntValue("c"), lookUp.getString("value")));
                break;
            case "f7FillBack":
                JSONObject item = JSON.parseObject(args);
                setSpreadF7Item(new F7ItemFillBackArgs(item.getIntValue("r"), item.getIntValue("c"), item.get("id"),
                        item.getString("number"), item.getString("name")));
                break;
            case "menuClick":
                // The menu key is used as the name of a public method taking one SpreadEvent, such
                // as pasteAll(SpreadEvent).
                callHandler(JSON.parseObject(args).getString("key"), SpreadEvent.class, new SpreadEvent(e.getSource()));
                break;
            case "askExecute":
                JSONObject ask = JSON.parseObject(args);
                String method = ask.getString("method");
                // The handler here takes an AskExecuteEvent, which is how
                // deleteRows(AskExecuteEvent) below is reached. The params value is passed on
                // unparsed.
                callHandler(method, AskExecuteEvent.class, new AskExecuteEvent(method, ask.get("params")));
                break;
            // Unknown event names are ignored.
            default:
                break;
        }
    }

    private static List<CellValueEvent> toCellValueEvents(JSONArray changes) {
        List<CellValueEvent> events = new ArrayList<>(changes.size());
        for (int i = 0; i < changes.size(); i++) {
            JSONObject change = changes.getJSONObject(i);
            // The cell carries the new value v. The old value ov is kept only on the event.
            Cell cell = new Cell(change.getIntValue("r"), change.getIntValue("c"), change.get("v"));
            events.add(new CellValueEvent(cell, change.get("ov"), change.get("v")));
        }
        return events;
    }

    /** 调用插件上与菜单项/动作同名的公共方法；插件没有该方法时不处理。 */
    private void callHandler(String name, Class<?> argType, Object arg) {
        Method handler;
        try {
            // getMethod finds public methods only, including inherited ones, whose single
            // parameter type is exactly argType. A missing handler is not an error.
            handler = getClass().getMethod(name, argType);
        } catch (NoSuchMethodException ex) {
            return;
        }
        try {
            handler.invoke(this, arg);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Runtime exceptions from the handler propagate unchanged. Checked exceptions and
            // errors are wrapped in IllegalStateException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    /** 本页电子表格的单元格数据源（页面缓存）。 */
    public kd.tmc.fpm.business.cache.data.CellDataSource getCellDataSource() {
        // A new data source is built on each call, over a cache service tied to this view's page
        // id.
        return new kd.tmc.fpm.business.cache.data.CellDataSource(new kd.tmc.fpm.business.cache.FpmPageCacheService(getView().getPageId()));
    }

    /** 单元格值变更，子类处理。 */
    public void cellValueUpdate(List<CellValueEvent> events) {
    }

    /** 删除行前询问，子类处理。 */
    public void deleteRows(AskExecuteEvent event) {
    }

    /** 点击F7单元格的选择按钮，子类处理。 */
    public void spreadF7Click(int row, int col) {
    }

    /** F7单元格输入文本查找候选数据，子类处理。 */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /** F7单元格选中候选项回填，子类处理。 */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
    }
}
