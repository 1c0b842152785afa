/*
 * Builds F7 selection listeners that decide which base data a lookup field may show, based on
 * other values already in the form model. The inout listener needs an apply org for fund purpose,
 * fee project and project lookups and limits them to base data visible to that org. For fund
 * purpose it also matches the record's direction to the form's inout direction. The summary plan
 * listener needs a body system first and limits report types and currency mapping cases to that
 * system.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

public class F7ListenerHelper {
    public static BeforeF7SelectListener inoutPollBeforeF7SelectListener(IDataModel model, IFormView formView){
        // Returns a result with no extra filter for currency, settle type and operator, a filter
        // for the org-bound keys, and null for any other key.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                BasedataProp property = (BasedataProp) basedataEdit.getProperty();
                String baseEntityId = property.getBaseEntityId();
                String key = basedataEdit.getKey();
                //申报组织
                DynamicObject org = (DynamicObject) model.getValue("applyorg");
                switch (key) {
                    case "currency":
                    case "settletype":
                    case "opusername":
                        return qFilterResultBuilder().build();
                    case "fundpurpose":
                    case "feeproject":
                        // With no apply org, the selection is cancelled and a tip asks for it;
                        // null is returned because nothing opens.
                        if (org == null) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织。", "F7ListenerHelper_1", "tmc-fpm-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        }
                        QFilter authOrgFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long) org.getPkValue());
                        // Only fundpurpose gains the direction condition; feeproject keeps just
                        // the org filter.
                        authOrgFilter = andFlowFilterIfNeed(key, authOrgFilter, model);
                        return qFilterResultBuilder().qFilter(authOrgFilter).build();
                    case "project":
                        if (org == null) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织。", "F7ListenerHelper_1", "tmc-fpm-formplugin", new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        }
                        return qFilterResultBuilder()
                                .qFilter(BaseDataServiceHelper.getBaseDataFilter(baseEntityId, (Long) org.getPkValue()))
                                .build();
                    default:
                        return null;
                }

            }
        };

    }
    /**
     * Adds a direction condition for fundpurpose when inoutdirection has a value. IN maps to "B",
     * OUT to "C" and OTHER to "A". A value matching none of these leaves flow as "", so the filter
     * requires direction equal to "".
     */
    private static QFilter andFlowFilterIfNeed(String key, QFilter authOrgFilter, IDataModel model){
        //资金用途按收支方向过滤，仅显示方向一致的数据
        if(!StringUtils.equals(key,"fundpurpose")){
            return authOrgFilter;
        }
        String value = (String) model.getValue("inoutdirection");
        if (EmptyUtil.isEmpty(value)) {
            return authOrgFilter;
        }
        String flow = "";
        if(StringUtils.equals(value,InoutDirectionType.IN.getNumber())){
            flow = "B";
        }else if(StringUtils.equals(value,InoutDirectionType.OUT.getNumber())){
            flow = "C";
        }else if(StringUtils.equals(value,InoutDirectionType.OTHER.getNumber())){
            flow = "A";
        }
        authOrgFilter = authOrgFilter.and("direction",QCP.equals,flow);
        return authOrgFilter;
    }
    public static BeforeF7SelectListener sumPlanBeforeF7SelectListener(IDataModel model, IFormView formView) {
        // The body system check runs before the key switch. A missing system therefore cancels
        // selection for every key that uses this listener, including keys that fall to the default
        // branch.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                DynamicObject bodySys = (DynamicObject) model.getValue("bodysys");
                if (Objects.isNull(bodySys)) {
                    formView.showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "F7ListenerHelper_3", "tmc-fpm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                switch (key) {
                    case "sumreporttype":
                        // 仅可选体系中已启用的申报类型
                        bodySys = FpmDataServiceHelper.getBodySystemByCache((Long) bodySys.getPkValue());
                        DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
                        List<Object> objectList = dynamicObjectCollection.stream().filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus"))).map(dynamicObject -> dynamicObject.get("rerporttype.id")).collect(Collectors.toList());
                        return qFilterResultBuilder().qFilter(new QFilter("id", QCP.in, objectList)).build();
                    case "sum_currencymapcase":
                        // Currency mapping cases are limited to those whose bodysystem equals the
                        // selected system's primary key.
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", QCP.equals, bodySys.getPkValue())).build();
                    default:
                        return null;
                }

            }
        };
    }
}
