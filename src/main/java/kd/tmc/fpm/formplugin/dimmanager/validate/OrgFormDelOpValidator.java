/*
 * Delete check for a responsibility org member. It reloads the member and its body system.
 * Deleting fails when the member matches the body system's org by both name and number. It also
 * fails for a generated summary member whose parent has issum set.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/******************************************************
 * @Description 责任组织删除操作的校验
 ******************************************************/
@Deprecated
public class OrgFormDelOpValidator extends AbstractDimFormOpValidator{

	public OrgFormDelOpValidator(DynamicObject validateData, String dimType) {
		super(validateData, dimType);
	}

	@Override
	public Pair<Boolean, List<String>> validate() {	
		boolean isSuccess = true;
		long pkValue = validateData.getLong("id");
		// Read from the passed data, so 0 means no parent and skips the summary check.
		long parentId = validateData.getLong("parent.id");
		// Reloaded from the database so the body system and the org comparison use stored values.
		DynamicObject validateDataFromDB = TmcDataServiceHelper.loadSingle(pkValue,
				EntityMetadataCache.getDataEntityType(getMatedataName()));
		long modelId = validateDataFromDB.getLong("bodysystem.id");
		DynamicObject model = TmcDataServiceHelper.loadSingle(modelId,
				EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
		// 判断责任组织不能删除
		String dimMemNumber = validateDataFromDB.getString("number");
		String dimMemName = validateDataFromDB.getString("name");
		String orgNumber = model.getDynamicObject("org").getString("number");
		String orgName = model.getDynamicObject("org").getString("name");
		// Both name and number must match. A member with the org's number but a different name
		// passes this step.
		if (orgName.equals(dimMemName) && dimMemNumber.equals(orgNumber)) {
			isSuccess = false;
			errorInfos.add(String.format(ResManager.loadKDString("%s为本体系的责任组织，不可删除。", "DimFormRootDelOpValidator_5",
					"tmc-fpm-formplugin", new Object[0]), validateDataFromDB.getString("number")));
			return Pair.of(isSuccess, errorInfos);
		}
		
		//汇总层级联动生成的编报组织不允许删除
        String number = validateData.getString("number");
        String name = validateData.getString("name");
		// Generated summary members are recognised by a "Com-" number prefix and the localized
		// summary suffix on the name. These use the passed-in data, not the reloaded copy. For
		// example, "Com-01" under a parent with issum set fails.
		if (number.startsWith("Com-")&& name.endsWith(ResManager.loadKDString("（汇总）",
				"DimFormRootDelOpValidator_1", "tmc-fpm-formplugin", new Object[0])) && 0L!=parentId) {
			DynamicObject parentDimMem = TmcDataServiceHelper.loadSingle(parentId,
					EntityMetadataCache.getDataEntityType(getMatedataName()));
			// The delete is blocked only while the parent is still a summary node. If issum is
			// cleared, the member can be deleted.
			if (parentDimMem.getBoolean("issum")) {
				isSuccess = false;
				errorInfos.add(String.format(ResManager.loadKDString("删除失败,%s编报组织为汇总层级组织联动生成的用于编报本级资金计划的成员，请通过关闭上级组织成员的“是否汇总节点” 参数来实现该编报组织的移除。",
						"DimFormRootDelOpValidator_2", "tmc-fpm-formplugin", new Object[0]), validateDataFromDB.getString("number")));
				return Pair.of(isSuccess, errorInfos);
			}
		}
		return Pair.of(isSuccess, errorInfos);
	}
	
}
