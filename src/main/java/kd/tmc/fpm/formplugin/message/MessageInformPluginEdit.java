/*
 * Collects message recipients in a dialog and hands them back to the form that opened it. On the
 * OK button it reads the radio choice. Value "1" takes every user listed in the chosen user
 * group's entry rows, and any other value takes the single chosen user. The id set is serialized
 * to JSON and returned to the parent with the reporting period and declare deadline it received as
 * custom parameters, and then the dialog closes. Lookup filters added at listener setup limit
 * which groups and users can be picked.
 */
package kd.tmc.fpm.formplugin.message;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description：消息通知插件
 */
public class MessageInformPluginEdit extends AbstractBasePlugIn {
    private static final String RADIOGROUPFIELD = "radiogroupfield";
    private static final String USERGROUP = "usergroup";
    private static final String USER = "user";
    private static final String BTNOK = "btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two lookup filters are attached once, while listeners are registered, so they apply
        // every time either F7 list is opened.
        initUserGroup();
        initUser();
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        // Only the OK button builds a return value; clicks on other controls do nothing in this
        // plugin.
        if(BTNOK.equals(key)){
            executeMessage();
        }
    }
    private void executeMessage(){
        Set<Long> ids = new HashSet<>(16);
        String radName = (String) getModel().getValue(RADIOGROUPFIELD);
        // Only the exact string "1" selects the group branch; any other value, including null,
        // falls through to the single-user branch.
        if("1".equals(radName)){
            DynamicObject userGroup = (DynamicObject) getModel().getValue(USERGROUP);
            if(null == userGroup){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择用户组", "MessageInformPluginEdit_1", "tmc-fpm-formplugin", new Object[0]));
                // Returning here keeps the dialog open, so the user can pick a group and press OK
                // again.
                return;
            }
            // Querying the entry field gives one row per entry line of the group, so a group with
            // three member lines gives three rows.
            DynamicObjectCollection queryResult = QueryServiceHelper.query("fbd_usergroup",
                    "entryentity.userfield",
                    new QFilter[]{new QFilter("id","=",userGroup.getPkValue())}, null);
            // Collecting into a set drops repeated user ids; a group with no entry lines leaves
            // the set empty, and the dialog still returns.
            Set<Long> userFieldList = queryResult.stream().map(e -> e.getLong("entryentity.userfield"))
                    .collect(Collectors.toSet());
            if(CollectionUtils.isNotEmpty(userFieldList)){
                ids.addAll(userFieldList);
            }

        }else{
            DynamicObject user = (DynamicObject) getModel().getValue(USER);
            if(null == user){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择用户", "MessageInformPluginEdit_2", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            ids.add(user.getLong("id"));
        }
        // Both values are read from the parent's custom parameters and passed back unchanged.
        String reportPeriod = (String) this.getView().getFormShowParameter().getCustomParam("reportperiod");
        String declareDeadline = (String) this.getView().getFormShowParameter().getCustomParam("declaredeadline");

        Map<String, String> param  = new HashMap<>(4);
        param.put("reportperiod",reportPeriod);
        param.put("declaredeadline",declareDeadline);
        param.put("messageids", SerializationUtils.toJsonString(ids));
        param.put("isSelect","true");
        this.getView().returnDataToParent(param);
        this.getView().close();
    }

    private void initUserGroup(){
        BasedataEdit userGroup = this.getControl(USERGROUP);
        userGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The pattern matches grouptype text that contains ",2," with a comma on each side, so
            // the code must appear as a whole comma-delimited item.
            QFilter qFilter = new QFilter("grouptype","like","%,2,%");
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    private void initUser(){
        BasedataEdit userEdit = this.getControl(USER);
        userEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // This is added to the list's existing filters rather than replacing them.
            QFilter qFilter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }
}
