/*
 * Pop-up that lists operations in an entry grid and returns the ones chosen to the caller.
 * afterCreateNewData builds one row for each map in the "operator" custom parameter. afterBindData
 * then pre-selects the rows whose key appears in "operator_selected", using the rows built
 * earlier. Clicking btnok joins the selected rows' keys with commas and their names with
 * semicolons, returns both to the parent view and closes the pop-up.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 操作检查编辑弹出页面
 */
public class OperationEdit extends AbstractFormPlugin implements RowClickEventListener {

    // 关联实体分录
    private static final String ENTRY_ENTITY = "entryentity";

    // 按钮
    private static final String BTN_OK = "btnok";

    // 分录内行标识
    private static final String ENTRY_KEY = "key";

    // 分录内名称
    private static final String ENTRY_NAME = "name";

    // 分录内类型
    private static final String ENTRY_TYPE = "type";

    @Override
    public void initialize() {
        super.initialize();
        // The OK button and row clicks are routed to this plugin; click handles only btnok.
        addClickListeners(BTN_OK);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取传入的数据集合
        Object value = this.getView().getFormShowParameter().getCustomParams().get("operator");
        // A missing or non-list parameter becomes an empty list, and the entry is then left
        // untouched.
        List<Map<String, Object>> ops = (List<Map<String, Object>>) (value instanceof List ? value : new ArrayList<>());
        if (EmptyUtil.isEmpty(ops)) {
            return;
        }

        // 清空分录内容
        IDataModel model = this.getModel();
        // Clearing first makes the row count equal ops.size(), so rowKeys[i] is the row for
        // ops.get(i).
        model.deleteEntryData(ENTRY_ENTITY);
        // 添加分录
        int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_ENTITY, ops.size());
        // 填充值
        for (int i = 0; i < ops.size(); i++) {
            Map<String, Object> objectMap = ops.get(i);
            // Each map supplies "key", "name" and "type"; an absent entry is written as null, and
            // a key that is not a String throws ClassCastException.
            String key = (String) objectMap.get("key");
            model.setValue(ENTRY_KEY, key, rowKeys[i]);
            model.setValue(ENTRY_NAME, objectMap.get("name"), rowKeys[i]);
            model.setValue(ENTRY_TYPE, objectMap.get("type"), rowKeys[i]);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 获取本次选中的集合
        Object selected = this.getView().getFormShowParameter().getCustomParams().get("operator_selected");
        // A missing or non-list parameter means nothing is pre-selected.
        List<String> selectedList = (List<String>) (selected instanceof List ? selected : new ArrayList<>());
        if (EmptyUtil.isEmpty(selectedList)) {
            return;
        }

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Sized for the selected keys and trimmed later to the matches found. For example,
        // selected ["a", "x"] against rows a, b, c gives index 1 and the result {0}.
        int[] selectRows = new int[selectedList.size()];
        int index = 0;
        // 循环页面分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String key = dynamicObject.getString(ENTRY_KEY);
            // Selected keys that match no row are ignored.
            if (!selectedList.contains(key)) {
                continue;
            }
            // 被选中
            selectRows[index++] = i;
        }
        // 只保留实际匹配到的行
        if (index == 0) {
            return;
        }
        selectRows = Arrays.copyOf(selectRows, index);
        // The second argument is the focused row, here the first match.
        entryGrid.selectRows(selectRows, selectRows[0]);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        switch (key) {
            case BTN_OK:
                // 确定所选中的分录操作
                this.close();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭当前页面, 返回选中的行数据
     */
    private void close() {

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // 获取选中的行
        int[] selectRows = entryGrid.getSelectRows();
        // 获取分录数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // 获取选中的key和name
        final Map<String, String> map = new HashMap<>(4);
        StringBuilder keyBuilder = new StringBuilder();
        StringBuilder nameBuilder = new StringBuilder();
        // 未选中任何行
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的记录。", "OperationEdit_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // 循环组装数据
        for (int i : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String key = dynamicObject.getString(ENTRY_KEY);
            keyBuilder.append(key).append(",");
            // 名称
            nameBuilder.append(dynamicObject.getString(ENTRY_NAME)).append(";");
        }
        // 去掉最后的分隔符
        if (keyBuilder.length() != 0) {
            keyBuilder.deleteCharAt(keyBuilder.length() - 1);

        }
        if (nameBuilder.length() != 0) {
            nameBuilder.deleteCharAt(nameBuilder.length() - 1);

        }
        // The result uses the entry field names "key" and "name" as map keys.
        map.put(ENTRY_KEY, keyBuilder.toString());
        map.put(ENTRY_NAME, nameBuilder.toString());
        // 数据返回
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
