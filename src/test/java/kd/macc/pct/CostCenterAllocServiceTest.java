/*
 * Tests both methods of CostCenterAllocService on the example data: allocation inside a cost
 * center to cost objects, and allocation between cost centers. Each test may first add or change
 * rows by SQL. It then calls the service for some bills with a null params map and asserts the
 * returned status, the report messages, and the entries and bill fields written.
 */
package kd.macc.pct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.macc.pct.mservice.api.CostCenterAllocService;
import kd.macc.pct.servicehelper.ServiceFactory;

class CostCenterAllocServiceTest extends AllocTestSupport {

    private static final String INNER_ENTRIES = "t_pct_ccinallocentry";
    private static final String BETWEEN_BILLS = "t_pct_costcenteralloc";
    private static final String BETWEEN_ENTRIES = "t_pct_ccallocentry";

    private final CostCenterAllocService service = ServiceFactory.getService(CostCenterAllocService.class);

    private Map<String, Object> feeInner(Long... billIds) {
        return service.feeInnerCostcenterAlloc(ORG, COSTACCOUNT, PERIOD, Arrays.asList(billIds), null);
    }

    private Map<String, Object> feeBetween(Long... billIds) {
        return service.feeBetweenCostcenterAlloc(ORG, COSTACCOUNT, PERIOD, Arrays.asList(billIds), null);
    }

    /** The bill's entries as "receiving cost center amount", by receiver. */
    private static List<String> betweenEntries(long billId) {
        // Sorted by receiver id, so each expected list is in ascending cost center order.
        return rows(BETWEEN_ENTRIES, "fbenefcostcenterid,fallocamt", "fid", billId, "fbenefcostcenterid").stream()
            .map(row -> row.getLong("fbenefcostcenterid") + " " + row.getBigDecimal("fallocamt").stripTrailingZeros().toPlainString())
            .toList();
    }

    @Test
    void allocatesFeesInsideCostCenterToCostObjects() {
        Map<String, Object> result = feeInner(1201L, 1202L);

        assertEquals("1", result.get("status"));
        // CI-001 has project 9001: its cost objects only, by machine hours 1:2
        assertEquals(decimals("3001", "3002"), entries(INNER_ENTRIES, "fcostobjectid", 1201));
        assertEquals(decimals("100", "200"), entries(INNER_ENTRIES, "fallocamt", 1201));
        Row entry = rows(INNER_ENTRIES, "*", "fid", 1201L, "fseq").get(1);
        assertEquals(Arrays.asList(9001L, 9602L, 300L, 9501L), Arrays.asList(entry.getLong("fprojectnumberid"),
            entry.getLong("fwbsid"), entry.getLong("fprojectcnyid"), entry.getLong("fexratetableid")));
        // CI-002 has no project and a composite driver: half the hours plus half the machine hours
        assertEquals(decimals("15.5", "36", "25"), entries(INNER_ENTRIES, "fallocvalue", 1202));
        // Worked: 76.5 in all and 1000 to share; 15.5/76.5×1000 = 202.614 gives 202.61,
        // 36/76.5×1000 = 470.588 gives 470.59, and the last entry gets 1000 − 202.61 − 470.59 =
        // 326.80.
        assertEquals(decimals("202.61", "470.59", "326.8"), entries(INNER_ENTRIES, "fallocamt", 1202));
        Row bill = bill("t_pct_costcenterinalloc", 1202);
        // The bill's driver quantity is the sum of the entry values, 15.5 + 36 + 25.
        assertEquals(new BigDecimal("76.5"), bill.getBigDecimal("fcostdriverqty").stripTrailingZeros());
        assertEquals("1", bill.getString("fallocstatus"));
        assertEquals("A", bill.getString("fbillstatus"));
    }

    @Test
    void reportsInnerBillsWithoutDriverValuesOrWithZeroTotal() {
        // CI-004 uses a driver with no values for its cost center, and CI-005 has driver 0.
        sql("insert into t_pct_costcenterinalloc(fid, fbillno, fbenefcostcenterid, fcostdriverid, famount) values"
            + "(1204, 'CI-004', 2002, 5002, 100), (1205, 'CI-005', 2001, 0, 100)");

        Map<String, Object> result = feeInner(1201L, 1203L, 1204L, 1205L);

        assertEquals("1", result.get("status"));
        // Only the problem bills are reported, in this order, while CI-001 in the same call is
        // still allocated.
        assertEquals(List.of("3 单据编号CI-005未维护分配标准。", "3 单据编号CI-004，分配标准“机时”未匹配到分配标准值。",
            "4 单据编号CI-003，分配标准“机时”分配标准值合计值等于0。"), messages(result));
        assertEquals(2, entries(INNER_ENTRIES, "fallocamt", 1201).size());
    }

    @Test
    void allocatesFeesBetweenCostCentersLevelByLevel() {
        Map<String, Object> result = feeBetween(1301L);

        assertEquals("1", result.get("status"));
        // 2004 gives 60:40 to 2001 and 2003; 2003 passes 30:40 of its 400 to 2002 and keeps the rest
        assertEquals(List.of("2001 600", "2002 171.43", "2003 228.57"), betweenEntries(1301));
        Row bill = bill(BETWEEN_BILLS, 1301);
        assertEquals("1", bill.getString("fallocstatus"));
        assertEquals(5001L, bill.getLong("fcostdriverid"));
        // The allocator is the user set before each test.
        assertEquals(10001L, bill.getLong("fallocorid"));
    }

    @Test
    void passesOnSharesThatReachOneCostCenterByTwoPaths() {
        // Adds cost center 2005 and standards that send 2001's share to 2002, and 2002's share to
        // 2002 and to 2005, with value 10 for 2005.
        sql("insert into bos_costcenter values(2005, 'CC05', '包装车间', 100, 0)");
        sql("insert into t_sca_mfgfeeallocstd values(1404, 'STD-004', 'C', 'pct', 100, 100, 200, 2001, 0, true),"
            + " (1405, 'STD-005', 'C', 'pct', 100, 100, 200, 2002, 0, true)");
        sql("insert into t_sca_mfgfeeallocstdentry values(1404, null, 8501, 5001, 2002), (1405, null, 8501, 5001, 2002),"
            + " (1405, null, 8501, 5001, 2005)");
        sql("insert into t_cad_stdvaluenotdiy values(100, 100, 200, 400, 'pct', 5001, 2005, 10)");

        // Worked: 600 + 171.43 = 771.43 reach 2002; a quarter, 192.86, goes to 2005 and 578.57
        // stays, still totalling 1000, and 2001 passes on everything it received, so it has no
        // entry.
        feeBetween(1301L);

        // 2002 gets 600 by 2001 and 171.43 by 2003, and passes a quarter of both on to 2005
        assertEquals(List.of("2002 578.57", "2003 228.57", "2005 192.86"), betweenEntries(1301));
    }

    @Test
    void reportsSeveralStandardsOnOneCostCenterAndStillAllocates() {
        Map<String, Object> result = feeBetween(1301L, 1302L);

        assertEquals("1", result.get("status"));
        // 2003 has a standard of its own and one of its group
        assertEquals(List.of("2 单据编号CA-002,成本中心维护了多个分配标准。"), messages(result));
        // CA-002's water goes by the group's standard to 2002
        assertEquals(List.of("2002 100"), betweenEntries(1302));
        // CA-001 is still allocated to its three receivers in the same call.
        assertEquals(3, betweenEntries(1301).size());
    }

    @Test
    void reportsCycleAndWritesNothing() {
        // Adds a standard from 2002 back to 2004, with a value for 2004, closing the chain into a
        // loop.
        sql("insert into t_sca_mfgfeeallocstd values(1404, 'STD-003', 'C', 'pct', 100, 100, 200, 2002, 0, true)");
        sql("insert into t_sca_mfgfeeallocstdentry values(1404, null, 8501, 5001, 2004)");
        sql("insert into t_cad_stdvaluenotdiy values(100, 100, 200, 400, 'pct', 5001, 2004, 10)");

        Map<String, Object> result = feeBetween(1301L);

        assertEquals(List.of("5 【动力车间】【FY01/电费】费用存在循环：动力车间->机修车间->装配车间->动力车间"),
            messages(result));
        // A cycle writes no entries and leaves fallocstatus at 0.
        assertTrue(betweenEntries(1301).isEmpty());
        assertEquals("0", bill(BETWEEN_BILLS, 1301).getString("fallocstatus"));
    }

    @Test
    void failsPastTwentyLevels() {
        // Builds cost centers 2101 to 2122 and 21 standards, each sending 2100+x to 2101+x with
        // value 1, so a bill from 2101 must pass through 21 levels to reach 2122.
        sql("insert into bos_costcenter select 2100 + x, 'C' || x, 'C' || x, 100, 0 from system_range(1, 22) r(x)");
        sql("insert into t_sca_mfgfeeallocstd select 1500 + x, 'S' || x, 'C', 'pct', 100, 100, 200, 2100 + x, 0, true"
            + " from system_range(1, 21) r(x)");
        sql("insert into t_sca_mfgfeeallocstdentry select 1500 + x, null, 8501, 5001, 2101 + x from system_range(1, 21) r(x)");
        sql("insert into t_cad_stdvaluenotdiy select 100, 100, 200, 400, 'pct', 5001, 2101 + x, 1"
            + " from system_range(1, 21) r(x)");
        sql("update t_pct_costcenteralloc set fcostcenterid = 2101");

        Map<String, Object> result = feeBetween(1301L);

        // The whole call returns status 0 and writes nothing.
        assertEquals("0", result.get("status"));
        assertTrue(betweenEntries(1301).isEmpty());
    }

    @Test
    void leavesOutReceivingCostCentersOfAnotherProfitCenter() {
        // With profit centers on, 2002 is in 72, and the other cost centers are in 71 along with
        // the bill.
        sql("update cad_costaccount set isprofitcenter = true");
        sql("update bos_costcenter set profitcenter = case when id = 2002 then 72 else 71 end");
        sql("update t_pct_costcenteralloc set fprofitcenterid = 71");

        feeBetween(1301L);

        // 2003 cannot pass its share on to 2002, so it keeps all of it
        assertEquals(List.of("2001 600", "2003 400"), betweenEntries(1301));
    }

    @Test
    void fallsBackToValuesEnteredForAnySender() {
        sql("update t_sca_mfgfeeallocstdentry set costdriver = 5002 where id = 1401");
        sql("insert into t_cad_stdvaluediy(id, org, manuorg, costaccount, period, appnum, costdriver, costcenter,"
            + " benefcostcenter, value) values(4002, 100, 100, 200, 400, 'pct', 5002, 0, 2001, 1),"
            + " (4002, 100, 100, 200, 400, 'pct', 5002, 0, 2003, 3)");

        feeBetween(1301L);

        // Worked: values 1 and 3 entered with cost center 0 split 1000 into 250 and 750; 2003
        // passes 750×30/70 = 321.43 to 2002 and keeps 428.57.
        assertEquals(List.of("2001 250", "2002 321.43", "2003 428.57"), betweenEntries(1301));
    }

    @Test
    void takesValuesEnteredForTheSenderAndCompositeValues() {
        // Entry 1401 switches to driver 5002 and every other entry to driver 5003; the 5002 values
        // are entered for sender 2004, and a non-entered value 10 is added for 2002.
        sql("update t_sca_mfgfeeallocstdentry set costdriver = case when id = 1401 then 5002 else 5003 end");
        sql("insert into t_cad_stdvaluediy(id, org, manuorg, costaccount, period, appnum, costdriver, costcenter,"
            + " benefcostcenter, value) values(4002, 100, 100, 200, 400, 'pct', 5002, 2004, 2001, 1),"
            + " (4002, 100, 100, 200, 400, 'pct', 5002, 2004, 2003, 3)");
        sql("insert into t_cad_stdvaluenotdiy values(100, 100, 200, 400, 'pct', 5002, 2002, 10)");

        // Worked: 2003's 750 splits 20:20, giving 375 each.
        feeBetween(1301L);

        // 2003 passes its 750 on by half the hours plus half the machine hours: 20 to 2002, 20 to itself
        assertEquals(List.of("2001 250", "2002 375", "2003 375"), betweenEntries(1301));
    }
}
