/*
 * Reference check shared by disable and delete. It queries fpm_template rows of the record's body
 * system whose dimension settings list this member. It adds one message per template and fails if
 * any is found.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * @Description 维度被引用校验器
 */
@Deprecated
public class DimForUsedOpValidator extends AbstractDimFormOpValidator{

	/**
	 * Chooses the verb in the message. The two-argument constructor leaves it null, giving the
	 * generic "continue" text.
	 */
	private String operateKey;
	public DimForUsedOpValidator(DynamicObject validateData, String dimType) {
		super(validateData, dimType);
	}
	public DimForUsedOpValidator(DynamicObject validateData, String dimType, String operateKey) {
		super(validateData, dimType);
		this.operateKey = operateKey;
	}
	
	@Override
	public Pair<Boolean, List<String>> validate() {
		boolean isSuccess = true;		
		String operateText = ResManager.loadKDString("继续操作", "DimForUsedOpValidator_3", "tmc-fpm-formplugin",new Object[0]);
		if("disable".equals(operateKey)) {
			operateText = ResManager.loadKDString("禁用", "DimForUsedOpValidator_2", "tmc-fpm-formplugin",new Object[0]);
		}else if("delete".equals(operateKey)) {
			operateText = ResManager.loadKDString("删除", "DimForUsedOpValidator_1", "tmc-fpm-formplugin",new Object[0]);
		}
		
		//获取引用中的模板名称
		DynamicObjectCollection templateArrs = QueryServiceHelper.query("fpm_template", 
				"id,name",
				new QFilter[] {new QFilter("model","=",validateData.getDynamicObject("bodysystem").getPkValue()),
						new QFilter("dimsettingentry.plantemplatemember.fbasedataid", "=", validateData.getPkValue())});
		// Placeholders are filled with the member name plus dimension name, then the template
		// name, then the verb.
		String errorInfo = ResManager.loadKDString("%1$s已被%2$s模板引用，请解除关联后方可%3$s", "DimForUsedOpValidator_0", "tmc-fpm-formplugin",new Object[0]);
		// One message per referencing template, so two templates give two messages and a failure.
		for(DynamicObject templateMsg:templateArrs) {
			errorInfos.add(String.format(errorInfo,
							validateData.getString("name")+DimsionEnums.getDimsionByNumber(dimType).getName(),
							templateMsg.getString("name"),
							operateText));	
		}
		// Success only when errorInfos is empty. Reusing an instance keeps earlier messages and
		// makes it fail again.
		if (errorInfos!=null&&errorInfos.size()>0) {
			isSuccess = false;
		}
		return Pair.of(isSuccess, errorInfos);
	}
}
