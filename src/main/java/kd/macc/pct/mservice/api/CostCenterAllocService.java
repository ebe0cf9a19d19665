package kd.macc.pct.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * Fee allocation between cost centers, taking the same parameters as feeInnerCostcenterAlloc
 * within a workshop.
 */
public interface CostCenterAllocService {

    /**
     * 车间内费用分配接口
     * 
     * @param orgId 核算组织ID
     * @param costaccountId 成本账簿ID
     * @param periodId 成本期间ID
     * @param allocIds 分配单ID
     * @param allocparam 计算参数
     *
     * @return 按数据主键组织好的结果
     */
    public Map<String, Object> feeInnerCostcenterAlloc(Long orgId, Long costaccountId, Long periodId,
                                                   List<Long> allocIds, Map<String, Object> allocparam);

    public Map<String, Object> feeBetweenCostcenterAlloc(Long orgId, Long costaccountId, Long periodId,
        List<Long> allocIds, Map<String, Object> allocparam);

}
