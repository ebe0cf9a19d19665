package kd.macc.pct.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 材料在产品分配
 */
public interface PctMatAllocService {

    /**
     * 材料在产品分配接口
     * 
     * @param orgId 核算组织ID
     * @param costaccountId 成本账簿ID
     * @param periodId 成本期间ID
     * @param allocIds 分配单ID
     * @param allocparam 计算参数
     *
     * @return 按数据主键组织好的结果
     */
    public Map<String, Object> matAlloc(Long orgId, Long costaccountId, Long periodId, List<Long> allocIds,
        Map<String, Object> allocparam);

}
