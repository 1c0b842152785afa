/*
 * Delete check for a currency dimension member. It fails when the member's name equals the name of
 * the currency set on its body system.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 本位币删除操作的校验
 */
@Deprecated
public class CurrencyFormDelOpValidator extends AbstractDimFormOpValidator{

	public CurrencyFormDelOpValidator(DynamicObject validateData, String dimType) {
		super(validateData, dimType);
	}

	@Override
	public Pair<Boolean, List<String>> validate() {
		boolean isSuccess = true;
		// The member is reloaded from the database by id, and its body system and name are read
		// from that copy.
		long pkValue = validateData.getLong("id");
		DynamicObject validateDataFromDB = TmcDataServiceHelper.loadSingle(pkValue,
				EntityMetadataCache.getDataEntityType(getMatedataName()));
		long modelId = validateDataFromDB.getLong("bodysystem.id");
		DynamicObject model = TmcDataServiceHelper.loadSingle(modelId,
				EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
		// 体系预置的本位币不可移除
		String dimMemName = validateDataFromDB.getString("name");
		String currencyName = model.getDynamicObject("currency").getString("name");
		// The match is by name only, so a member named like the body system currency fails,
		// whatever its number.
		if (currencyName.equals(dimMemName)) {
			isSuccess = false;
			errorInfos.add(
					String.format(ResManager.loadKDString("本体系责任组织预置本位币，不可移除处理。", "CurrencyFormDelOpValidator_0",
							"tmc-fpm-formplugin", new Object[0]), validateDataFromDB.getString("number")));
			// The failure returns at once with one message. A pass returns the empty errorInfos.
			return Pair.of(isSuccess, errorInfos);
		}

		return Pair.of(isSuccess, errorInfos);
	}

}
