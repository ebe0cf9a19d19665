package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.macc.cad.common.dto.AllocReport;

/**
 * Stand-in for the cost-accounting module's allocation report helper: gathers a report and stores
 * it in cad_allocreport, cad_allocreportitem and cad_allocreportdetail. A report with no check
 * detail has status "1", one with details "2".
 */
public class AllocReportHelper {

    private static final DBRoute ROUTE = DBRoute.of("cal");

    public static AllocReport initReport(Long orgId, Long costaccountId, Long periodId, Long currencyId, String type,
        String appnum) {
        return new AllocReport(new Object[]{orgId, costaccountId, periodId, currencyId, type, appnum});
    }

    public static void addCheckItem(AllocReport report, String type, String text) {
        report.checkItems.add(new Object[]{type, text});
    }

    public static void addCheckDatail(AllocReport report, String type, Long costcenterId, String text) {
        report.checkDetails.add(new Object[]{type, costcenterId, text});
    }

    public static void saveReport(AllocReport report) {
        long reportId = ID.genLongId();
        String status = report.checkDetails.isEmpty() ? "1" : "2";
        Object[] header = report.header;
        DB.execute(ROUTE, "insert into cad_allocreport(id,org,costaccount,period,currency,type,appnum,status) "
            + "values(?,?,?,?,?,?,?,?)", new Object[]{reportId, header[0], header[1], header[2], header[3], header[4],
                header[5], status});
        List<Object[]> items = new ArrayList<>();
        for (Object[] item : report.checkItems) {
            items.add(new Object[]{reportId, items.size() + 1, item[0], item[1]});
        }
        DB.executeBatch(ROUTE, "insert into cad_allocreportitem(reportid,seq,type,text) values(?,?,?,?)", items);
        List<Object[]> details = new ArrayList<>();
        for (Object[] detail : report.checkDetails) {
            details.add(new Object[]{reportId, details.size() + 1, detail[0], detail[1], detail[2]});
        }
        DB.executeBatch(ROUTE, "insert into cad_allocreportdetail(reportid,seq,type,costcenter,text) values(?,?,?,?,?)",
            details);
        report.saved(reportId, status);
    }
}
