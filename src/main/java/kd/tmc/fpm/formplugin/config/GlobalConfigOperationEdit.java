/*
 * Edits global configuration entries stored as rows of fpm_global_config, one row per form field,
 * grouped by the containers placed directly under the "conentpanel" panel. initConfig loads the
 * rows whose configgroup matches a group container key, copies each configvalue into the model
 * field named by its configkey, and caches the loaded rows in the page cache keyed by number.
 * saveConfig reads that cache back to reuse row ids, walks each group's controls to find model
 * fields, and writes one row per field, inserting rows with no cached id and updating the rest.
 * Both run after a successful save and before the "testcon" operation; initConfig also runs on new
 * data and refresh, and changeParam ties the enabled state of "startmutilquery" to
 * "startmutilsync".
 */
package kd.tmc.fpm.formplugin.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GlobalConfigOperationEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stored values are loaded before changeParam so that it reads the saved "startmutilsync"
        // value, not the form default.
        initConfig();
        this.changeParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison, so it returns only when old and new value are the same
        // object, for example both null.
        if (newValue == oldValue) {
            return;
        }
        if ("startmutilsync".equals(key)) {
            // Turning sync off also clears multi-query, so the field that changeParam then
            // disables is not left set to true.
            if (!Boolean.parseBoolean(newValue.toString())) {
                getModel().setValue("startmutilquery", false);
            }
            this.changeParam();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("testcon".equals(key)) {
            // Current form values are written before the test runs, then reloaded so the page
            // cache holds the ids of any rows just inserted.
            saveConfig();
            initConfig();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null operation result is treated here as a successful save.
        if ("saveop".equals(operateKey) && (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            // After the form's own save, the config rows are written and reloaded, which refreshes
            // the cached ids so a later save updates those rows instead of inserting new ones.
            saveConfig();
            initConfig();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "GlobalConfigOperationEdit_0", "tmc-fpm-formplugin", new Object[0]));
        }
        if ("refresh".equals(operateKey)) {
            getView().showLoading(new LocaleString(""));
            initConfig();
            getView().hideLoading();
        } else if ("testcon".equals(operateKey)) {
            // The test operation's own message is shown, as a success or an error notification
            // depending on its result.
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            String message = afterDoOperationEventArgs.getOperationResult().getMessage();
            if (success) {
                getView().showSuccessNotification(message);
            } else {
                getView().showErrorNotification(message);
            }
        }
    }

    /**
     * 从数据库中加载配置信息
     */
    private void initConfig() {
        // Each direct child of the panel is cast to Container and its key is taken as a config
        // group name.
        Container container = this.getControl("conentpanel");
        List<Control> groupControls = container.getItems();
        List<String> groups = new ArrayList<>(groupControls.size());
        for (Control groupControl : groupControls) {
            Container item = (Container)groupControl;
            groups.add(item.getKey());
        }

        String selectProp = String.join(",", "id", "number", "name", "configgroup", "configkey", "configvalue");
        // Only rows whose configgroup is one of the panel's group keys are loaded.
        DynamicObject[] configs = BusinessDataServiceHelper.load("fpm_global_config", selectProp, new QFilter[]{new QFilter("configgroup", "in", groups)});
        // With no rows the model keeps its defaults and the page cache is not written, so
        // saveConfig later finds no cached ids and inserts every row.
        if (configs == null || configs.length == 0) {
            return;
        }

        for (DynamicObject config : configs) {
            String keyProp = config.getString("configkey");
            String value = config.getString("configvalue");
            // The configkey column names the model field that receives the stored string value.
            getModel().setValue(keyProp, value);
        }

        // Keyed by number, which saveConfig rebuilds as group key plus field key; Collectors.toMap
        // throws IllegalStateException if two rows share a number.
        Map<String, DynamicObject> configMap = Arrays.stream(configs).collect(Collectors.toMap(k -> k.getString("number"), Function.identity()));
        // The map is stored as a Base64 string in the page cache so that saveConfig can find it on
        // a later request.
        getView().getPageCache().put("configMap", SerializationUtils.serializeToBase64(configMap));
    }

    private void saveConfig() {
        String configMapJson = getView().getPageCache().get("configMap");
        Map<String, DynamicObject> configMap = null;
        // An empty or missing cache leaves configMap null, and every row is then treated as new.
        if (!StringUtils.isEmpty(configMapJson)) {
            configMap = (Map<String, DynamicObject>)SerializationUtils.deSerializeFromBase64(configMapJson);
        }
        DataEntityPropertyCollection properties = getModel().getDataEntity().getDynamicObjectType().getProperties();
        // Names of all model properties, used to tell field controls apart from other controls.
        Set<String> propertiesNameSet = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());

        Container container = this.getControl("conentpanel");
        List<Control> groupControls = container.getItems();
        Map<String, String[]> groupMap = new HashMap<>(groupControls.size());
        for (Control groupControl : groupControls) {
            Container item = (Container)groupControl;
            String groupName = item.getKey();
            List<Control> values = item.getItems();
            // Collects field keys anywhere inside the group, nested containers included.
            List<String> fieldName = findFieldName(propertiesNameSet, values);
            groupMap.put(groupName, fieldName.toArray(new String[0]));
        }


        List<DynamicObject> saveConfigs = new ArrayList<>(groupMap.size());
        List<DynamicObject> updateConfigs = new ArrayList<>(groupMap.size());
        for (Map.Entry<String, String[]> group : groupMap.entrySet()) {
            String groupKey = group.getKey();
            String[] configKeys = group.getValue();

            for (String configKey : configKeys) {
                Long id = null;
                // Example: group "sync" and field "startmutilsync" give number
                // "syncstartmutilsync", the same key initConfig used when caching.
                String number = groupKey + configKey;
                if (Objects.nonNull(configMap)) {
                    DynamicObject dynamicObject = configMap.get(number);
                    if (Objects.nonNull(dynamicObject)) {
                        id = dynamicObject.getLong("id");
                    }
                }

                // A new object is built even for an existing row; setting its id to the cached id
                // is what makes update target that row.
                DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fpm_global_config");
                config.set("id", id);
                config.set("number", number);
                config.set("configgroup", groupKey);
                config.set("configkey", configKey);
                config.set("configvalue", getModel().getValue(configKey));
                // Every written row gets status "C" and enable "1".
                config.set("status", "C");
                config.set("enable", "1");
                if (Objects.isNull(id)) {
                    saveConfigs.add(config);
                } else {
                    updateConfigs.add(config);
                }
            }
        }

        // Rows without a cached id are inserted and the others updated; both calls run even when a
        // list is empty.
        SaveServiceHelper.save(saveConfigs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(updateConfigs.toArray(new DynamicObject[0]));
    }

    /**
     * 找到所有的字段名
     * @param propertiesNameSet 页面模型属性
     * @param values 分组下的所有控件
     * @return 所有字段名
     */
    private List<String> findFieldName(Set<String> propertiesNameSet, List<Control> values) {
        List<String> valueList = new ArrayList<>(16);
        for (Control value : values) {
            // Nested containers are searched recursively; only leaf controls whose key is a model
            // property are kept, so controls that are not bound to a field are skipped.
            if (value instanceof Container) {
                List<Control> items = ((Container) value).getItems();
                List<String> fieldName = findFieldName(propertiesNameSet, items);
                if (!CollectionUtils.isEmpty(fieldName)) {
                    valueList.addAll(fieldName);
                }
            } else {
                String valueControlName = value.getKey();
                if (!propertiesNameSet.contains(valueControlName)) {
                    continue;
                }
                valueList.add(valueControlName);
            }
        }

        return valueList;
    }

    /**
     * 改变试查询参数控件
     */
    private void changeParam() {
        // The query switch is enabled only while sync is on; the stored value is read through
        // toString, so it must not be null.
        boolean startMultiSync = Boolean.parseBoolean(getModel().getValue("startmutilsync").toString());
        if (startMultiSync) {
            getView().setEnable(true, "startmutilquery");
        } else {
            getView().setEnable(false,"startmutilquery");
        }
    }
}
