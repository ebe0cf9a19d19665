/*
 * Reads the allocation standards and standard values as DataSets. All standard values share one
 * filter on org, cost account, period, appnum and cost drivers. Entered values also need a
 * receiving target above 0, and composite drivers are resolved through their components and summed
 * by ratio. Cost-center standards are read separately, and group standards are expanded to one row
 * per member cost center.
 */
package kd.macc.pct.algox.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造费用分配：读取分配标准、成本中心组和分配标准值
 */
public class MfgfeeAllocHelper {

    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String BILL_STATUS_AUDITED = "C";

    /**
     * 成本对象上录入的分配标准值
     */
    public DataSet getCostObjectStdData(Long orgId, Long costaccountId, Long periodId, String appnum,
                                        Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        // Rows of cad_stdvaluediy whose costobject is set, with the driver's unit aliased as unit.
        return getEnteredValue(orgId, costaccountId, periodId, appnum, costDriverIds, "costobject",
                "costdriver,id,billno,org,manuorg,costcenter,costobject,project,value,billtypenum,costdriver.unit unit");
    }

    /**
     * 成本中心到受益成本中心录入的分配标准值，成本中心为空（0）时适用于任意成本中心
     */
    public DataSet getStdValueDiy(Long orgId, Long costaccountId, Long periodId, String appnum,
                                  Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        // Reads the same table as getCostObjectStdData, with the benefcostcenter rows and a
        // different field list.
        return getEnteredValue(orgId, costaccountId, periodId, appnum, costDriverIds, "benefcostcenter",
                "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,costdriver.unit unit,billtypenum");
    }

    // 录入的分配标准值中受益对象（target）有值的
    private DataSet getEnteredValue(Long orgId, Long costaccountId, Long periodId, String appnum,
                                    Set<Long> costDriverIds, String target, String fields) {
        QFilter filter = getStdValueFilter(orgId, costaccountId, periodId, appnum, costDriverIds);
        // Target > 0 drops the rows whose target is 0, so one table serves both cost object and
        // cost center values.
        filter.and(target, ">", 0L);
        return QueryServiceHelper.queryDataSet("getEnteredValue", "cad_stdvaluediy", fields, filter.toArray(), null);
    }

    /**
     * 非自定义录入的分配标准值：各成本中心的成本动因数量
     */
    public DataSet getStdValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appnum,
                                     Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        // No target condition here: every row for the drivers is returned.
        return QueryServiceHelper.queryDataSet("getStdValueNotDiy", "cad_stdvaluenotdiy",
                "costdriver,org,manuorg,costcenter,costdriver.unit unit,value",
                getStdValueFilter(orgId, costaccountId, periodId, appnum, costDriverIds).toArray(), null);
    }

    /**
     * 复合成本动因录入的分配标准值：各子成本动因的值乘比例后合计，没有复合成本动因时返回null
     */
    public DataSet getComplexValueDiy(Long orgId, Long costaccountId, Long periodId, String appnum,
                                      List<Long> costDriverIds, String benefType, boolean isNest,
                                      Tuple2<Boolean, String> groupCostaccountType) {
        // Any benefType other than exactly COSTOBJECT, null included, reads cost-center values.
        if (COSTOBJECT.equals(benefType)) {
            return getComplexValue(orgId, costaccountId, periodId, appnum, costDriverIds, "cad_stdvaluediy",
                    "costobject", "org,manuorg,costcenter,costobject,project");
        }
        return getComplexValue(orgId, costaccountId, periodId, appnum, costDriverIds, "cad_stdvaluediy",
                "benefcostcenter", "org,manuorg,costcenter,benefcostcenter");
    }

    /**
     * 复合成本动因非自定义录入的分配标准值，没有复合成本动因时返回null
     */
    public DataSet getComplexValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appnum,
                                         List<Long> costDriverIds, boolean isNest,
                                         Tuple2<Boolean, String> groupCostaccountType) {
        return getComplexValue(orgId, costaccountId, periodId, appnum, costDriverIds, "cad_stdvaluenotdiy",
                "costcenter", "org,manuorg,costcenter");
    }

    /**
     * Returns null, not an empty DataSet, when none of the drivers has components, so callers must
     * check. Example: driver 5003 with components 5001 at 0.5 and 5002 at 0.5, and values 20 and
     * 40 for one key, gives one row for 5003 with 0.5×20 + 0.5×40 = 30.
     */
    private DataSet getComplexValue(Long orgId, Long costaccountId, Long periodId, String appnum,
                                    List<Long> costDriverIds, String entity, String target, String keys) {
        DataSet components = QueryServiceHelper.queryDataSet("getComplexValue", "cad_costdrivercomponent",
                "costdriver,component,ratio", new QFilter("costdriver", "in", costDriverIds).toArray(), null);
        Set<Long> componentIds = new HashSet<>(16);
        for (Row row : components) {
            componentIds.add(row.getLong("component"));
        }
        if (componentIds.isEmpty()) {
            return null;
        }
        QFilter filter = getStdValueFilter(orgId, costaccountId, periodId, appnum, componentIds);
        // 只取有受益对象的值
        filter.and(target, ">", 0L);
        // Each value's own driver column is read as component, so the join pairs every value with
        // each composite driver and ratio that uses it.
        DataSet values = QueryServiceHelper.queryDataSet("getComplexValue", entity,
                "costdriver component," + keys + ",value", filter.toArray(), null);
        // The select keeps costdriver and ratio from the components side and every value field,
        // and the SQL sums ratio*value per composite driver and key.
        return components.join(values, JoinType.INNER).on("component", "component")
                .select(new String[]{"costdriver", "ratio"}, values.getRowMeta().getFieldNames()).finish()
                .executeSql("select costdriver," + keys + ",sum(ratio*value) value group by costdriver," + keys);
    }

    /**
     * Builds a new QFilter on each call, so callers can add their own conditions to it without
     * affecting each other.
     */
    private QFilter getStdValueFilter(Long orgId, Long costaccountId, Long periodId, String appnum,
                                      Collection<Long> costDriverIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("appnum", "=", appnum);
        filter.and("costdriver", "in", costDriverIds);
        return filter;
    }

    /**
     * 已审核的成本中心间分配标准，按发送成本中心（标准上的成本中心或成本中心组的各成员）和分录展开
     */
    public DataSet getCostCenterStd(Long orgId, Long costaccountId, String appnum, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", BILL_STATUS_AUDITED);
        filter.and("appnum", "=", appnum);
        // A costaccount of 0 or null matches along with the given one, so such standards apply to
        // every cost account.
        QFilter costAccountFilter = new QFilter("costaccount", "in", Arrays.asList(0L, costaccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);
        DataSet std = QueryServiceHelper.queryDataSet("getCostCenterStd", "sca_mfgfeeallocstdentry",
                "manuorg,costcenter,costcentergroup,issender,execondition,expenseitem,costdriver,costdriver.unit unit,"
                        + "benefcostcenter", filter.toArray(), null);
        String fields = "manuorg,costcenter,execondition,expenseitem,costdriver,unit,benefcostcenter";
        // std feeds two branches, so the sender branch reads a copy; sender rows keep their own
        // costcenter.
        DataSet byCostCenter = std.copy().filter("issender = true").select(fields);
        // Group rows join on costcentergroup, giving one row per member with the member as
        // costcenter; a group with no members yields no rows.
        DataSet byGroup = std.filter("issender = false").join(getCostCenterGroupDs(orgId, periodId), JoinType.INNER)
                .on("costcentergroup", "id")
                .select(new String[]{"manuorg", "execondition", "expenseitem", "costdriver", "unit", "benefcostcenter"},
                        new String[]{"costcenter"}).finish();
        // The join puts costcenter last, so byGroup is selected again in the order of fields
        // before the union, which lines up columns by position.
        return byCostCenter.union(byGroup.select(fields));
    }

    /**
     * 成本中心组及其成员成本中心
     */
    public static DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        // Filtered by org only; each row pairs a group id with one member cost center.
        return QueryServiceHelper.queryDataSet("getCostCenterGroupDs", "cad_costcentergroup", "id,costcenter",
                new QFilter("org", "=", orgId).toArray(), null);
    }
}
