/*
 * Checks whether enabling or saving a control-way configuration (fpm_controlwayconfig) would
 * overlap an already enabled one, and collects the ids of enabled configurations that such a save
 * would displace. Every path runs through queryControlWay, which finds enabled configurations with
 * the same body system and any of the given report orgs. checkIfExist then reloads the other hits
 * in full and looks for a report type they share with the current record. When it finds one,
 * attemptMsg builds the confirmation text naming the conflict.
 */
package kd.tmc.fpm.utils.control;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ControlWayUtil {

	/*
	  校验管控策略配置在启用前，是否已经存在
	 */
	public static Tuple<Boolean, String> checkBeforeEnable(Object pkId) {
		// Loads the single record by primary key and checks it exactly as saved, using its own org
		// entry rows.
		DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadFromCache(new Object[] {pkId}, "fpm_controlwayconfig").values().toArray(new DynamicObject[0]);
		DynamicObject dynamicObject = dynamicObjects[0];
		DynamicObjectCollection orgColl = dynamicObject.getDynamicObjectCollection("entryentity");
		return checkIfExist(dynamicObject,orgColl);
	}

	/*
	  校验管控策略配置在保存前，是否已经存在
	 */
	public static Tuple<Boolean, String> checkBeforeSave(DynamicObject dataEntity, DynamicObjectCollection orgColl) {
		// A disabled configuration never conflicts, so it passes as (TRUE, null) without querying.
		Tuple<Boolean, String> result = new Tuple<>(Boolean.TRUE, null);
		boolean enable = dataEntity.getBoolean("enable");
		if (!enable) {
			return result;
		}
		return checkIfExist(dataEntity, orgColl);
	}

	/* 根据体系、组织查询已启用的管控策略配置 */
	public static DynamicObjectCollection queryControlWay(Object systemId,DynamicObjectCollection orgColl) {
		QFilter orgFilter;
		// With no org rows, the filter compares against configurations whose entry org is null
		// instead of against a list of org ids.
		if (EmptyUtil.isEmpty(orgColl)) {
			orgFilter = new QFilter("entryentity.entry_reportorg", "=", null);
		} else {
			// Each org row contributes its entry_reportorg.id, so a hit needs to share only one
			// org with the current record.
			List<Object> orgPkIdList = orgColl.stream().map(dynamicObject -> dynamicObject.get("entry_reportorg.id")).collect(Collectors.toList());
			orgFilter = new QFilter("entryentity.entry_reportorg", "in", orgPkIdList);
		}
		String selectFields = String.join(",", new String[]{"id", "number"});
		// Only id and number are selected, which is why checkIfExist reloads the hits before
		// reading their report types.
		QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("bodysys", "=", systemId)).and(orgFilter);
		return QueryServiceHelper.query("fpm_controlwayconfig", selectFields, new QFilter[]{qFilter});

	}

	/*
	  根据主键获取需要禁用的管控策略
	 */
	public static List<Object> getNeedDisablePkIdList(Object pkId) {
		DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadFromCache(new Object[] {pkId}, "fpm_controlwayconfig").values().toArray(new DynamicObject[0]);
		DynamicObject dynamicObject = dynamicObjects[0];
		DynamicObjectCollection orgColl = dynamicObject.getDynamicObjectCollection("entryentity");
		return getNeedDisablePkIdList(dynamicObjects[0],orgColl);

	}

	/*
	  获取需要禁用的管控策略ID的集合
	 */
	public static List<Object> getNeedDisablePkIdList(DynamicObject dataEntity, DynamicObjectCollection orgColl) {
		// The query is not filtered by number, so an enabled current record that matches itself is
		// included among the returned ids.
		DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
		DynamicObjectCollection query = queryControlWay(bodySys.getPkValue(), orgColl);
		return query.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
	}

	/*
	  校验是否已经存在
	 */
	public static Tuple<Boolean, String> checkIfExist(DynamicObject dataEntity, DynamicObjectCollection orgColl) {
		Tuple<Boolean, String> result = new Tuple<>(Boolean.TRUE, null);
		String number = dataEntity.getString("number");
		DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
		DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("reporttype");
		// Keys the current record's report types by primary key; Collectors.toMap throws
		// IllegalStateException if the same report type appears twice.
		Map<Object, DynamicObject> reportTypeMap = objectCollection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).collect(Collectors.toMap(dynamicObject -> dynamicObject.getPkValue(), Function.identity()));
		//已存在的管控策略
		DynamicObjectCollection query = queryControlWay(bodySys.getPkValue(), orgColl);
		//如果不存在直接启用
		if (EmptyUtil.isEmpty(query)) {
			return result;
		}
		//查到的是当前单据本身时,可以正常保存并启用
		if (query.size() == 1 && StringUtils.equals(query.get(0).getString("number"), number)) {
			return result;
		} else {
			// Excludes the current record by number and loads the remaining hits with their report
			// type collections.
			DynamicObject[] load = TmcDataServiceHelper.loadFromCache(query.stream().filter(dy -> !StringUtils.equals(dy.getString("number"), number)).map(dy -> dy.getLong("id")).toArray(), "fpm_controlwayconfig").values().toArray(new DynamicObject[0]);
			// Takes the first report type of any other hit that the current record also has,
			// falling back to 0L. For example, a current record with types {A, B} and a hit with
			// {B, C} yields B.
			Object existsReportTypeId = Arrays.stream(load).flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream()).map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).filter(reportTypeMap::containsKey).findFirst().orElse(0L);
			if (!EmptyUtil.isEmpty(existsReportTypeId)) {
				return new Tuple<>(Boolean.FALSE, attemptMsg(orgColl, load, number, reportTypeMap.get(existsReportTypeId)));
			} else {
				return result;
			}
		}
	}

	/**
	 * Builds the conflict message for the report type found by checkIfExist. With orgs, it finds
	 * the first loaded configuration that has that type and shares an org, then names only the
	 * shared orgs. Without orgs, it names load[0]. Because queryControlWay already required a
	 * shared org, the findFirst().get() below always finds a match when called from checkIfExist.
	 */
	public static String attemptMsg(DynamicObjectCollection orgColl, DynamicObject[] load, String number, DynamicObject existReportType) {
		if (EmptyUtil.isNoEmpty(orgColl)) {
			List<Object> objectList = orgColl.stream().map(dynamicObject -> dynamicObject.get("entry_reportorg.id")).collect(Collectors.toList());
			DynamicObject existObj = Arrays.stream(load).filter(obj -> !StringUtils.equals(number, obj.getString("number"))).filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream().map(reportDy -> reportDy.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).collect(Collectors.toSet()).contains(existReportType.getPkValue())).filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream().map(entry -> entry.getDynamicObject("entry_reportorg")).anyMatch(reportOrg -> objectList.contains(reportOrg.getPkValue()))).findFirst().get();
			return String.format(ResManager.loadKDString("编报主体【%1$s】编报类型【%2$s】已存在可用的控制策略【%3$s】，请确定是否继续，确定后会将历史的控制策略自动禁用", "ControlWayConfigEdit_11", "tmc-fpm-formplugin", new Object[0]), existObj.getDynamicObjectCollection("entryentity").stream().map(dynamicObject -> dynamicObject.getDynamicObject("entry_reportorg")).filter(dynamicObject -> objectList.contains(dynamicObject.getPkValue())).map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.joining(",")), existReportType.getString("name"), existObj.getString("number"));
		} else {
			return String.format(ResManager.loadKDString("编报类型【%1$s】已存在可用的控制策略【%2$s】，请确定是否继续，确定后会将历史的控制策略自动禁用", "ControlWayConfigEdit_10", "tmc-fpm-formplugin", new Object[0]), existReportType.getString("name"), load[0].getString("number"));
		}
	}
}
