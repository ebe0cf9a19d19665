package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cost-accounting module's allocation report: its header, check items
 * {type, text} and check details {type, cost center id, text}, and, once saved, its id and status.
 */
public class AllocReport {

    public final Object[] header;
    public final List<Object[]> checkItems = new ArrayList<>();
    public final List<Object[]> checkDetails = new ArrayList<>();
    private Long reportId;
    private String status;

    public AllocReport(Object[] header) {
        this.header = header;
    }

    public Long getReportId() {
        return reportId;
    }

    public String getStatus() {
        return status;
    }

    public void saved(Long reportId, String status) {
        this.reportId = reportId;
        this.status = status;
    }
}
