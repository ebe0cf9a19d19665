/*
 * Runs one allocation service from the command line against a local database and prints what it
 * wrote. It loads the schema and then the data script named by the first argument, and sets the
 * request user. It then gets the service by name and calls the named method by reflection with
 * org, cost account, period, the bill ids and a null parameter map. It prints the returned map,
 * then the report details found by its reportId, then the bill and entry rows of the given bills.
 */
package kd.macc.pct.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pct.servicehelper.ServiceFactory;

/**
 * 示例：代替平台调用分配服务。
 * 参数：数据文件 服务名 方法名 核算组织ID 成本账簿ID 期间ID 单据ID（逗号分隔）
 */
public class AllocExample {

    public static void main(String[] args) throws Exception {
        DBRoute route = DBRoute.of("cal");
        DB.execute(route, "runscript from 'classpath:/pct-schema.sql'");
        DB.execute(route, "runscript from ?", new Object[]{args[0]});
        RequestContext.get().setUserId("10001");

        List<Long> billIds = new ArrayList<>();
        // Ids are split on commas only, so "1101,1102" parses but "1101, 1102" fails in
        // Long.valueOf.
        for (String id : args[6].split(",")) {
            billIds.add(Long.valueOf(id));
        }
        Object service = ServiceFactory.getService(args[1]);
        // The method must take exactly (Long, Long, Long, List, Map) and return a Map.
        Map<?, ?> result = (Map<?, ?>) service.getClass()
            .getMethod(args[2], Long.class, Long.class, Long.class, List.class, Map.class)
            .invoke(service, Long.valueOf(args[3]), Long.valueOf(args[4]), Long.valueOf(args[5]), billIds, null);
        System.out.println("result:");
        // List values are printed element by element with deepToString, and any other value as it
        // is.
        result.forEach((key, value) -> System.out.println("  " + key + " = "
            + (value instanceof List ? Arrays.deepToString(((List<?>) value).toArray()) : value)));

        print("report", "cad_allocreportdetail", "type,costcenter,text", new QFilter("reportid", "=", result.get("reportId")),
            "seq");
        // Any method other than matAlloc and feeInnerCostcenterAlloc is read back from the
        // between-cost-center tables.
        String bills = "matAlloc".equals(args[2]) ? "t_pct_matalloc"
            : "feeInnerCostcenterAlloc".equals(args[2]) ? "t_pct_costcenterinalloc" : "t_pct_costcenteralloc";
        String entries = "matAlloc".equals(args[2]) ? "t_pct_matallocentry"
            : "feeInnerCostcenterAlloc".equals(args[2]) ? "t_pct_ccinallocentry" : "t_pct_ccallocentry";
        print("bills", bills, "*", new QFilter("fid", "in", billIds), "fid");
        print("entries", entries, "*", new QFilter("fid", "in", billIds), "fid,fseq");
    }

    private static void print(String title, String table, String fields, QFilter filter, String orderBy) {
        System.out.println(title + ":");
        try (DataSet rows = QueryServiceHelper.queryDataSet(title, table, fields, filter.toArray(), orderBy)) {
            System.out.println("  " + String.join("\t", rows.getRowMeta().getFieldNames()));
            for (Row row : rows) {
                // Starts with one space and adds one before each value, so the values line up
                // under the header's two-space indent.
                StringBuilder line = new StringBuilder(" ");
                for (String field : rows.getRowMeta().getFieldNames()) {
                    line.append(' ').append(row.get(field));
                }
                System.out.println(line);
            }
        }
    }
}
