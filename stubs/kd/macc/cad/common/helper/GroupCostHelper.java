package kd.macc.cad.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the cost-accounting module's group-cost helper: whether the cost account is a group
 * cost account, and its group type, from cad_costaccount.
 */
public class GroupCostHelper {

    public static Tuple2<Boolean, String> getGroupCostaccountType(Long costaccountId) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("GroupCostHelper", "cad_costaccount", "groupcost,grouptype",
            new QFilter("id", "=", costaccountId).toArray(), null)) {
            for (Row row : ds) {
                return new Tuple2<>(Boolean.TRUE.equals(row.get("groupcost")), row.getString("grouptype"));
            }
        }
        return new Tuple2<>(false, null);
    }
}
