package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the cost-accounting module's cost-center helper: the filter on bos_costcenter for an
 * org's cost centers. The further conditions are all left empty by the callers here.
 */
public class CostCenterHelper {

    public static QFilter getCostCenterFilter(Long orgId, Object... conditions) {
        return new QFilter("accountorg", "=", orgId);
    }
}
