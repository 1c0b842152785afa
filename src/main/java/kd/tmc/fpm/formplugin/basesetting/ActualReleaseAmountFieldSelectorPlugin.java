/*
 * Fills the selector's "entryentity" grid with the amount fields of a business entity (or one of
 * its entries), preselects the field the caller passed in, and returns the chosen field to the
 * parent form. The rows are built once in afterCreateNewData from the "businessEntityType" and
 * "entryName" custom parameters. afterBindData then highlights the row whose code equals the
 * "amountField" parameter. Clicking "btnok" reads the grid selection and hands the row's
 * "fieldcode" and "fieldname" back before closing.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 实际发放金额字段选择表单插件
 */
public class ActualReleaseAmountFieldSelectorPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is wired, so click only ever reacts to "btnok".
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initActualReleaseAmountFields();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) {
            return;
        }

        // For entry fields this parameter must carry the entry prefix, e.g. "entry1.amt", or it
        // will not equal any stored row code.
        Object amountField = formShowParameter.getCustomParam("amountField");
        if (EmptyUtil.isEmpty(amountField)) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The scan keeps the first matching row; row stays -1 when nothing matches, and then no
        // row is preselected.
        int row = -1;
        for (int i = 0; i < entryEntity.size(); i++) {
            String filedCode = entryEntity.get(i).getString("fieldcode");
            if (Objects.equals(filedCode, amountField)) {
                row = i;
                break;
            }
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        if (row != -1) {
            entryGrid.selectRows(row, true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                //将选择的行数据，返还给父页面
                this.returnDataToParent();
                break;
        }
    }

    /**
     * 返还记录给父页面
     */
    private void returnDataToParent() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Only the first selected row is returned, even when several are selected.
        int[] selectRows = entryGrid.getSelectRows();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With nothing selected, a tip is shown and the form stays open.
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的记录。", "ActualReleaseAmountFieldSelectorPlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // The parent receives a map with "key" holding the field code and "name" holding the
        // display name stored in the row.
        Map<String, String> map = new HashMap<>(4);
        DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
        map.put("key", dynamicObject.getString("fieldcode"));
        map.put("name", dynamicObject.getString("fieldname"));
        this.getView().returnDataToParent(map);
        // Close is invoked only after the map has been handed back.
        this.getView().invokeOperation("close");
    }

    /**
     * 初始化需要展示的字段
     * 展示所选实体中类型为金额的字段
     */
    private void initActualReleaseAmountFields() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entryName = (String) formShowParameter.getCustomParam("entryName");
        String businessBillNumber = (String) formShowParameter.getCustomParam("businessEntityType");

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // entryName picks either the bill header (when it equals the bill number) or one of its
        // entries; an unknown name returns before the grid is cleared, leaving it unchanged.
        EntityType entityType = allEntities.get(entryName);
        if (Objects.isNull(entityType)) {
            return;
        }

        // Example: bill "bill1" with entryName "entry1" is an entry, so codes and names get
        // prefixed; entryName "bill1" or blank keeps bare field keys.
        boolean isEntry = StringUtils.isNotBlank(entryName) && !StringUtils.equals(entryName, businessBillNumber);
        DataEntityPropertyCollection properties = entityType.getProperties();
        // Indexing by property name lets each column key be checked against the chosen entity;
        // Collectors.toMap throws if two properties share a name.
        Map<String, IDataEntityProperty> entityPropertyMap = properties.stream().collect(Collectors.toMap(IMetadata::getName, Function.identity()));
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(dataEntityType.getName(),
                false, true, new String[0]);

        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        entryEntity.clear();
        // A row is added only when the column key exists among the selected entity's properties
        // and that property is an AmountProp.
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            String field = entry.getKey();

            IDataEntityProperty iDataEntityProperty = entityPropertyMap.get(field);
            if (Objects.isNull(iDataEntityProperty)) {
                continue;
            }

            boolean isAmountFiled = iDataEntityProperty instanceof AmountProp;
            if (!isAmountFiled) {
                continue;
            }

            DynamicObject dynamicObject = entryEntity.addNew();
            LocaleString displayName = entry.getValue();

            sb.delete(0, sb.length());
            // Example: entryName "entry1" and field "amt" store "entry1.amt"; the builder is
            // emptied first because it is reused on every pass.
            dynamicObject.set("fieldcode", isEntry ? sb.append(entryName).append(".").append(field).toString() : field);
            dynamicObject.set("fieldname", isEntry ? getFullDisplayName(displayName, entityType.getDisplayName(), sb) : displayName);
        }
    }

    /**
     * 获取字段多语言名称
     *
     * @param simpleDisplayName 字段自身多语言名称
     * @param entryDisplayName  分录多语言名称
     * @param sb                复用的字符串
     * @return 完整多语言名称
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        sb.delete(0, sb.length());

        // Starting from a copy of the field's own names means languages that exist only on the
        // field keep their unprefixed name.
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        // For each language of the entry name, the value becomes the entry name, then ".", then
        // the field name, e.g. "Details" and "Amount" give "Details.Amount"; a language missing on
        // the field yields "Details.".
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            // Clearing after each language stops the names of different languages from running
            // together.
            sb.delete(0, sb.length());
        }

        return displayName;
    }


}
