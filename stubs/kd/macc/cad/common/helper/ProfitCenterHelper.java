package kd.macc.cad.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the cost-accounting module's profit-center helper: the cost account's flag in
 * cad_costaccount.
 */
public class ProfitCenterHelper {

    public static boolean isProfitCenterCostAccount(Long costaccountId) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("ProfitCenterHelper", "cad_costaccount", "isprofitcenter",
            new QFilter("id", "=", costaccountId).toArray(), null)) {
            for (Row row : ds) {
                return Boolean.TRUE.equals(row.get("isprofitcenter"));
            }
        }
        return false;
    }
}
