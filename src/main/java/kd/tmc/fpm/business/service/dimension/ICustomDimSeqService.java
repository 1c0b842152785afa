package kd.tmc.fpm.business.service.dimension;

import java.util.Map;

/**
 * 自定义维度序号：体系的自定义维度依次为 1、2、3……，报表数据与界面的自定义维度字段按序号对应。
 */
public interface ICustomDimSeqService {

    /**
     * @param systemId 体系id
     * @return 自定义维度id -> 序号
     */
    Map<Long, Integer> loadCustomDimSeqMap(Long systemId);
}
