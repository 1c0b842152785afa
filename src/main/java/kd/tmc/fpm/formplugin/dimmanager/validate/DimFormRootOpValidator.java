/*
 * Fails enable, disable or delete for a root member, meaning one whose parent id is empty or "0".
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * @Description 维度根节点的默认校验，注意：继承自该类的删除无法继续进行引用校验
 */
@Deprecated
public class DimFormRootOpValidator extends AbstractDimFormOpValidator{
	
	/**
	 * Chooses which root message is used. A null or unknown key leaves the message as "".
	 */
	private String operateKey;
	
	public DimFormRootOpValidator(DynamicObject validateData, String dimType) {
		super(validateData, dimType);
	}
	
	public DimFormRootOpValidator(DynamicObject validateData, String dimType,String operateKey) {
		super(validateData, dimType);
		this.operateKey = operateKey;
	}

	@Override
	public Pair<Boolean, List<String>> validate() {
		boolean isSuccess = true;	
		String errorInfo = "";
		if ("enable".equals(operateKey)) {
			errorInfo= ResManager.loadKDString("根节点不允许启用。", "DimFormRootDelOpValidator_0","tmc-fpm-formplugin", new Object[0]);
		}else if("disable".equals(operateKey)) {
			errorInfo= ResManager.loadKDString("根节点不允许禁用。","DimFormRootDelOpValidator_3", "tmc-fpm-formplugin",  new Object[0]);
		}else if("delete".equals(operateKey)) {
			errorInfo= ResManager.loadKDString("根节点不允许删除。","DimFormRootDelOpValidator_4", "tmc-fpm-formplugin",  new Object[0]);
		}
		// A root is detected through parent.id. The empty case and "0" both mean there is no
		// parent.
		String parentId = validateData.getString("parent.id");
		if (EmptyUtil.isEmpty(parentId) || parentId.equals("0")) {
			isSuccess = false;
			// With an unrecognised operateKey, an empty string is still added as the message.
			errorInfos.add(errorInfo);
		}	
		
		return Pair.of(isSuccess,errorInfos);
	}

}
