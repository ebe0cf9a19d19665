package kd.macc.cad.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Stand-in for the cost-accounting module's currency helper: the cost account's currency
 * (cad_costaccount) and that currency's amount precision (bd_currency); null where there is none.
 */
public class CurrencyHelper {

    public static Long getCurrency(Long costaccountId) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("CurrencyHelper", "cad_costaccount", "currency",
            new QFilter("id", "=", costaccountId).toArray(), null)) {
            for (Row row : ds) {
                return CadEmptyUtils.isEmpty(row.getLong("currency")) ? null : row.getLong("currency");
            }
        }
        return null;
    }

    public static Integer getAmtprecision(Long costaccountId) {
        Long currencyId = getCurrency(costaccountId);
        try (DataSet ds = QueryServiceHelper.queryDataSet("CurrencyHelper", "bd_currency", "amtprecision",
            new QFilter("id", "=", currencyId).toArray(), null)) {
            for (Row row : ds) {
                Long precision = row.getLong("amtprecision");
                return precision == null ? null : precision.intValue();
            }
        }
        return null;
    }
}
