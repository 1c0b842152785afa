/*
 * Base of the form operation validators. It holds the record to check and its dimension type, and
 * collects messages in errorInfos and failing ids in errorIds. Subclasses implement validate and
 * return a pass flag together with errorInfos; the runner reads errorIds through getErrorIds.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * @Description 表单操作校验器的抽象
 */
@Deprecated
public abstract class AbstractDimFormOpValidator {
	protected DynamicObject validateData;
	protected String dimType;
	/**
	 * Filled only by loadSonData. Calling it twice appends the children again.
	 */
	protected List<DynamicObject> sonDataList = new ArrayList<DynamicObject>();
	protected List<String> errorInfos = new ArrayList<String>();
	protected List<Long> errorIds = new ArrayList<>();
	
	public AbstractDimFormOpValidator(DynamicObject validateData, String dimType) {
		this.validateData = validateData;
		this.dimType =dimType;	
	}
	/**
	 * 加载被校验数据的子节点
	 */
	protected void loadSonData() {
		// Works in two steps. It first queries fpm_member for the ids of rows whose parent is this
		// id, then reloads those ids with the entity type for dimType so that type's fields are
		// available. No children adds nothing.
		long dimensionId = validateData.getLong("id");
		DynamicObject[] sonDatas = TmcDataServiceHelper.load("fpm_member", "dimtype,id",
				new QFilter[] { new QFilter("parent", "=", dimensionId) });
		if (sonDatas.length > 0) {
			List<Object> sonDataIds = Arrays.stream(sonDatas)
									.map(DataEntityBase::getPkValue)
									.collect(Collectors.toList());
			sonDatas = TmcDataServiceHelper.load(sonDataIds.toArray(),
					EntityMetadataCache.getDataEntityType(getMatedataName()));
		}
		sonDataList.addAll(Arrays.asList(sonDatas));
	}
	/**
	 * 获取维度的数据源名称
	 */
	public String getMatedataName() {
		// Maps the dimension type number to the metadata name used for loading.
		DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimType);
		return dimsionByNumber.getMetadata();
	}
	/**
	 * 操作校验逻辑，由实现类实现
	 */
	public abstract Pair<Boolean, List<String>> validate();
	
	public List<Long> getErrorIds() {
		return errorIds;
	}
}
