/*
 * Tests PctMatAllocService.matAlloc on the example data, which allocates material bills to cost
 * objects. Tests add or change bills and values by SQL, then call the service for some bills. Some
 * calls pass a params map that sets the driver and dimension per bill and the status. Each test
 * checks the returned status, the report messages, and the entries and bill fields written.
 */
package kd.macc.pct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.macc.pct.mservice.api.PctMatAllocService;
import kd.macc.pct.servicehelper.ServiceFactory;

class PctMatAllocServiceTest extends AllocTestSupport {

    private static final String BILLS = "t_pct_matalloc";
    private static final String ENTRIES = "t_pct_matallocentry";

    private Map<String, Object> matAlloc(Map<String, Object> params, Long... billIds) {
        PctMatAllocService service = ServiceFactory.getService(PctMatAllocService.class);
        return service.matAlloc(ORG, COSTACCOUNT, PERIOD, Arrays.asList(billIds), params);
    }

    @Test
    void allocatesBillsToCostObjectsByStandardValues() {
        // Gives every cost object value 1 for driver 5002 from cost center 2002, so MA-004's
        // amount 100 and quantity 1 split into equal thirds.
        sql("insert into t_cad_stdvaluediy(id, org, manuorg, costaccount, period, appnum, costdriver, costcenter,"
            + " costobject, value) select 4002, 100, 100, 200, 400, 'pct', 5002, 2002, id, 1 from cad_costobject");
        sql("insert into t_pct_matalloc(fid, fbillno, fcostcenterid, fcostdriverid, fmaterialid, fuseqty, fuseamount)"
            + " values(1104, 'MA-004', 2002, 5002, 7001, 1, 100)");

        Map<String, Object> result = matAlloc(null, 1101L, 1102L, 1103L, 1104L);

        assertEquals("1", result.get("status"));
        assertNotNull(result.get("reportId"));
        // 30:70:50 of 1000 and of 10, rounded, the last row taking the remainder
        assertEquals(decimals("200", "466.67", "333.33"), entries(ENTRIES, "famount", 1101));
        // Worked: 1000×30/150 = 200, 1000×70/150 = 466.67, and the last gets 1000 − 200 − 466.67 =
        // 333.33; quantity 10 gives 2, 4.67 and 3.33 the same way.
        assertEquals(decimals("2", "4.67", "3.33"), entries(ENTRIES, "fqty", 1101));
        assertEquals(decimals("3001", "3002", "3003"), entries(ENTRIES, "fcostobejctentryid", 1101));
        assertEquals(decimals("8101", "8101", "8101"), entries(ENTRIES, "fsubelemententryid", 1101));
        // Thirds of 100: 33.33 twice, and the last row takes 100 − 66.66 = 33.34.
        assertEquals(decimals("33.33", "33.33", "33.34"), entries(ENTRIES, "famount", 1104));
        assertEquals(decimals("0.33", "0.33", "0.34"), entries(ENTRIES, "fqty", 1104));
        // MA-002 allocates by project: only project 9001's cost objects
        assertEquals(decimals("150", "350"), entries(ENTRIES, "famount", 1102));
        Row bill = bill(BILLS, 1101);
        // These are the statuses a call without params writes;
        // takesDriverDimensionAndStatusFromParams expects different ones.
        assertEquals("2", bill.getString("fallocstatus"));
        assertEquals("C", bill.getString("fbillstatus"));
        assertEquals(10001L, bill.getLong("falloctor"));
        assertEquals("A", bill(BILLS, 1103).getString("fbillstatus"));
        // MA-003 stays unallocated and is the only bill reported.
        assertEquals(List.of("3 单据编号MA-003未维护分配标准。"), messages(result));
    }

    @Test
    void reportsBillsWithoutValuesOrWithZeroTotal() {
        // Without the values of the previous test, MA-004 finds none for driver 5002 from 2002,
        // and MA-005 is expected to reach a zero total from 2003.
        sql("insert into t_pct_matalloc(fid, fbillno, fcostcenterid, fcostdriverid, fmaterialid, fuseqty, fuseamount)"
            + " values(1104, 'MA-004', 2002, 5002, 7001, 1, 100), (1105, 'MA-005', 2003, 5002, 7001, 1, 100)");

        Map<String, Object> result = matAlloc(null, 1101L, 1104L, 1105L);

        assertEquals(List.of("3 单据编号MA-004，分配标准“机时”未匹配到分配标准值。",
            "4 单据编号MA-005，分配标准“机时”分配标准值合计值等于0。"), messages(result));
        // MA-001 is still allocated, while MA-005 gets no entries and fallocstatus 0.
        assertEquals(3, entries(ENTRIES, "famount", 1101).size());
        assertTrue(entries(ENTRIES, "famount", 1105).isEmpty());
        assertEquals("0", bill(BILLS, 1105).getString("fallocstatus"));
    }

    @Test
    void failingCompositeDriverReadWritesNothing() {
        // Dropping the component table makes the composite driver read fail.
        sql("drop table cad_costdrivercomponent");

        Map<String, Object> result = matAlloc(null, 1101L);

        assertEquals("1", result.get("status"));
        assertEquals(List.of("6 获取复合成本动因分配标准值失败。"), messages(result));
        // The read failure shows in the messages rather than in the status, and MA-001 is left
        // without entries.
        assertTrue(entries(ENTRIES, "famount", 1101).isEmpty());
    }

    @Test
    void narrowsCostObjectsByProjectAndLot() {
        // The space in "project, lot" checks that dimensions are trimmed.
        sql("update t_pct_matalloc set fallocdim = 'project, lot', flotcoderule = 'L1' where fid = 1102");
        sql("update t_pct_matalloc set fallocdim = 'lot', flotcoderule = 'L1' where fid = 1101");
        sql("update t_pct_matalloc set fallocdim = 'project,lot', fcostdriverid = 5001 where fid = 1103");

        matAlloc(null, 1101L, 1102L, 1103L);

        assertEquals(decimals("3001"), entries(ENTRIES, "fcostobejctentryid", 1102));
        assertEquals(decimals("3001", "3003"), entries(ENTRIES, "fcostobejctentryid", 1101));
        // a bill without project and lot is not narrowed
        assertEquals(decimals("3001", "3002", "3003"), entries(ENTRIES, "fcostobejctentryid", 1103));
    }

    @Test
    void leavesOutCostObjectsOfAnotherProfitCenter() {
        sql("update cad_costaccount set isprofitcenter = true");
        // Cost object 3002 is in profit center 72 and the others are in 71; MA-001 is in 71 and
        // MA-002 in 73, which no cost object has.
        sql("update cad_costobject set profitcenter = case when id = 3002 then 72 else 71 end");
        sql("update t_pct_matalloc set fprofitcenterid = 71 where fid = 1101");
        sql("update t_pct_matalloc set fprofitcenterid = 73 where fid = 1102");

        Map<String, Object> result = matAlloc(null, 1101L, 1102L);

        assertEquals(decimals("3001", "3003"), entries(ENTRIES, "fcostobejctentryid", 1101));
        // Worked: with 3002's 70 gone, 1000 splits 30:50 into 375 and 625.
        assertEquals(decimals("375", "625"), entries(ENTRIES, "famount", 1101));
        assertTrue(entries(ENTRIES, "famount", 1102).isEmpty());
        // A bill left without cost objects is reported as having no matching values.
        assertEquals(List.of("3 单据编号MA-002，分配标准“工时”未匹配到分配标准值。"), messages(result));
    }

    @Test
    void takesDriverDimensionAndStatusFromParams() {
        sql("update t_pct_matalloc set flotcoderule = 'L2' where fid = 1102");
        // params maps bill id to driver under costdriver and bill id to dimension under allocdim;
        // status is a single value.
        Map<String, Object> params = new HashMap<>();
        params.put("costdriver", Map.of(1103L, 5001L));
        params.put("allocdim", Map.of(1102L, "project,lot"));
        params.put("status", "1");

        matAlloc(params, 1102L, 1103L);

        // MA-003's 100 splits into 20 and 46.67, with the remainder 33.33 on the last row.
        assertEquals(decimals("20", "46.67", "33.33"), entries(ENTRIES, "famount", 1103));
        assertEquals(5001L, bill(BILLS, 1103).getLong("fcostdriverid"));
        // The driver and dimension from params are written back onto the bills.
        assertEquals(decimals("3002"), entries(ENTRIES, "fcostobejctentryid", 1102));
        assertEquals("project,lot", bill(BILLS, 1102).getString("fallocdim"));
        assertEquals("1", bill(BILLS, 1102).getString("fallocstatus"));
        assertEquals("A", bill(BILLS, 1102).getString("fbillstatus"));
    }

    @Test
    void writesDimensionFromParamsBackWithoutDriver() {
        sql("update t_pct_matalloc set flotcoderule = 'L2' where fid = 1102");

        matAlloc(Map.of("allocdim", Map.of(1102L, "project,lot")), 1102L);

        // The dimension is applied and written back even when params has no costdriver entry.
        assertEquals(decimals("3002"), entries(ENTRIES, "fcostobejctentryid", 1102));
        assertEquals("project,lot", bill(BILLS, 1102).getString("fallocdim"));
    }
}
