package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's service dispatch. The one service called here, the cost module's
 * SubElementAndMatService.getSubElementByOrg(orgId, materialIds, date, flag), gives each material's
 * {element id, sub-element id} for the org, read from cad_matelement.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... params) {
        if (!"SubElementAndMatService".equals(serviceName) || !"getSubElementByOrg".equals(methodName)) {
            throw new KDBizException("No service " + serviceName + "." + methodName);
        }
        QFilter filter = new QFilter("org", "=", params[0]);
        filter.and("material", "in", params[1]);
        Map<Long, Long[]> elements = new HashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(serviceName, "cad_matelement", "material,element,subelement",
            filter.toArray(), null)) {
            rows.forEach(row -> elements.put(row.getLong("material"),
                new Long[]{row.getLong("element"), row.getLong("subelement")}));
        }
        return elements;
    }
}
