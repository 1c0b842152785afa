/*
 * Runs a list of validators in order and merges their results into one pass flag, one message list
 * and one id list. A failing DimFormRootOpValidator stops the run, while other failures are
 * collected and the loop goes on.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * @Description 维度表单的操作校验
 */
@Deprecated
public class DimFormOperateValidator {

	private List<AbstractDimFormOpValidator> validators;
	
	/**
	 * Ids gathered from each validator that ran to the end of its step, read back through
	 * getErrorIds.
	 */
	private List<Long> errorIds = new ArrayList<Long>();

	public DimFormOperateValidator(List<AbstractDimFormOpValidator> validators) {
		this.validators = validators;
	}

	public Pair<Boolean, List<String>> excute() {
		boolean isSuccess = true;
		List<String> errorInfos = new ArrayList<>();

		for (AbstractDimFormOpValidator validator : validators) {
			Pair<Boolean, List<String>> validateResult = validator.validate();
			//正常的校验失败继续校验，根节点的校验失败后不允许继续后续校验
			if(validator instanceof DimFormRootOpValidator && !(boolean)validateResult.getLeft()){	
				isSuccess &= (boolean) validateResult.getLeft();
				errorInfos.addAll(validateResult.getRight()); 
				break;
			}			
			if (!(boolean) validateResult.getLeft()) {
				isSuccess = false;
				errorInfos.addAll(validateResult.getRight());
			}
			// Ids are taken from passing validators too, since each validator decides what it puts
			// in errorIds.
			errorIds.addAll(validator.getErrorIds());
		}

		return Pair.of(isSuccess, errorInfos);
	}
	
	public List<Long> getErrorIds() {
		return errorIds;
	}
}
