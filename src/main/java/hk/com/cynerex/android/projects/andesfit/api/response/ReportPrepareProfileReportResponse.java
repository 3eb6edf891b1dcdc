package hk.com.cynerex.android.projects.andesfit.api.response;

/**
 * Carries the address of the prepared PDF report; null when the reply has none.
 */
public class ReportPrepareProfileReportResponse extends BaseResponse {

    private String reportUrl;

    /**
     * Check for null before opening or downloading the report.
     */
    public String getReportUrl() {
        return reportUrl;
    }
}
