/*
 * Builds the validator list for enable, disable or delete of one or more dimension records. Each
 * record gets its validators in turn, and the dimension type decides which extra checks are added.
 * An empty varargs array gives an empty list.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 
 * @Description 维度表单操作校验器的获取
 */
@Deprecated
public class DimFormOperateValidateFactory {
	/**
	 * 启用表，可多条
	 */
	public static List<AbstractDimFormOpValidator> getEnableValidators(String dimType, DynamicObject... validateData) {
		List<AbstractDimFormOpValidator> validators = new ArrayList<>();

		for (DynamicObject valiData : validateData) {
			// Only the period dimension gets an enable check. Any other type yields an empty list.
			if (DimsionEnums.PERIOD.getNumber().equals(dimType)) {
				validators.add(new PeriodDimFormEnableOpValidator(valiData, dimType));
			}
		}

		return validators;
	}
	
	/**
	 * 禁用表，可多条
	 */
	public static List<AbstractDimFormOpValidator> getDisableValidators(String dimType, DynamicObject... validateData) {
		List<AbstractDimFormOpValidator> validators = new ArrayList<>(10);

		for (DynamicObject valiData : validateData) {
			// Every record gets the reference check first, then the period-specific disable check
			// when dimType is the period dimension.
			validators.add(new DimForUsedOpValidator(valiData, dimType,"disable"));
			if (DimsionEnums.PERIOD.getNumber().equals(dimType)) {
				validators.add(new PeriodDimFormDisableOpValidator(valiData, dimType));
			}
		}

		return validators;
	}
	
	/**
	 * 删除表，可多条
	 */
	public static List<AbstractDimFormOpValidator> getDelValidators(String dimType, DynamicObject... validateData) {
		List<AbstractDimFormOpValidator> validators = new ArrayList<>(10);

		for (DynamicObject valiData : validateData) {
			// Every record gets the reference check. Org dimension records also get the org delete
			// check right after it.
			validators.add(new DimForUsedOpValidator(valiData, dimType,"delete"));
			if (DimsionEnums.ORG.getNumber().equals(dimType)) {
				validators.add(new OrgFormDelOpValidator(valiData, dimType));
			}
		}

		return validators;
	}
	
}
