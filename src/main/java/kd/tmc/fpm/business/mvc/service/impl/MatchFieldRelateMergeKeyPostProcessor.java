/*
 * Removes repeated parameters by a merge key built from the system id, the business bill id and
 * the match values. The first parameter with each key stays and later ones are removed, but every
 * parameter, kept or not, gets its key set.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 按取数字段的取值生成合并键（体系、单据及各维度取值），同一单据的多行取值相同时合并为一个参数（保留第一个）。
 */
public class MatchFieldRelateMergeKeyPostProcessor implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext context, List<ControlExcuteServiceLogParamDTO> paramList) {
        Set<String> keys = new HashSet<>(paramList.size() * 2);
        paramList.removeIf(param -> {
            // TreeMap sorts the values by dimension id so equal maps give the same text whatever
            // their order; e.g. system 1, bill 2 and values {5=a, 3=b} give "1|2|{3=b, 5=a}".
            param.setMergeKey(param.getSystemId() + "|" + param.getBizBillId() + "|" + new TreeMap<>(param.getMatchValueMap()));
            // Set.add returns false for a key already seen, which marks this parameter for
            // removal.
            return !keys.add(param.getMergeKey());
        });
    }
}
