/*
 * Fills the grid of a dialog that lists business bills found by an inspection, and opens a listed
 * bill when its link is clicked. Before binding, the bill groups passed in the "billInfo" show
 * parameter are queried again per entity type, so only bills that still exist get a row. Each row
 * carries its entity type, bill number, id and failure reason. The click handler reads back the
 * entity type number and bill id stored in a row, so it depends on the rows written during
 * binding.
 */
package kd.tmc.fpm.formplugin.inspection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.formplugin.domain.inspection.BillInfo;

/**
 * @description 查看业务单据弹框
 */
public class InspectBillInfoPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(InspectBillInfoPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered on the entryentity grid, the same grid initDataEntry fills,
        // so hyperLinkClick receives clicks on its rows.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initDataEntry();
    }

    private void initDataEntry() {

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONArray billInfoJsonArray = (JSONArray) showParameter.getCustomParam("billInfo");

        // The raw JSON array goes through a string so it can be bound as BillInfo objects. An
        // empty result returns before the grid is cleared, so any existing rows are kept.
        List<BillInfo> billInfoList = JSONObject.parseArray(JSON.toJSONString(billInfoJsonArray), BillInfo.class);

        if (EmptyUtil.isEmpty(billInfoList)) {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        entryEntity.clear();


        for (BillInfo billInfo : billInfoList) {
            String bizBIllSelectFields = String.join(",", "id", "billno");

            String entityType = billInfo.getEntityType();
            // Only ids still in the database come back. For a failure map keyed 1 and 2 where bill
            // 2 was deleted, just one row is added, for bill 1.
            DynamicObjectCollection query = QueryServiceHelper.query(entityType, bizBIllSelectFields,
                    new QFilter[]{new QFilter("id", "in", billInfo.getBillFailedMap().keySet())});

            if (EmptyUtil.isEmpty(query)) {
                logger.info("业务单据类型：{},业务单据id：{}都已删除", entityType, billInfo.getBillFailedMap().keySet());
                continue;
            }

            // The display name from metadata is fetched once per entity type and reused for every
            // row of that group.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billInfo.getEntityType());

            for (DynamicObject dy : query) {
                DynamicObject entry = entryEntity.addNew();
                // Each row gets a new entity object whose id and number are both the entity type
                // key. hyperLinkClick later opens the form by this number.
                DynamicObject bosEB = TmcDataServiceHelper.newDynamicObject("bos_entityobject");
                bosEB.set("id", billInfo.getEntityType());
                bosEB.set("number", billInfo.getEntityType());
                bosEB.set("name", dataEntityType.getDisplayName().getLocaleValue());

                entry.set("entitytype", bosEB);
                entry.set("bizbillno", dy.getString("billno"));
                long billId = dy.getLong("id");
                entry.set("bizbillid", billId);
                // The failure reason is looked up by the row's id in the same map whose keys built
                // the query filter.
                entry.set("failedreason", billInfo.getBillFailedMap().get(billId));
            }

        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //查看明细单据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The event's row index points into the same entry collection that was filled during
        // binding.
        DynamicObject clickEntryDO = entryEntity.get(event.getRowIndex());
        DynamicObject bizBillDO = clickEntryDO.getDynamicObject("entitytype");
        long billId = clickEntryDO.getLong("bizbillid");
        String entityType = bizBillDO.getString("number");

        // Opens the bill read-only in a modal dialog under the current form's app id.
        BaseShowParameter showParameter = new BaseShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        showParameter.setAppId(appId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(entityType);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
