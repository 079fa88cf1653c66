/*
 * Handles the server's reply to a report upload. When the request had no error and the JSON body's
 * "success" field is true, each sent report's file name is removed from ReportTracker. kind 0
 * first returns early if ErrorLogger has disabled ReportUploader, and passes any throwable to
 * ErrorLogger. Other kinds run the same steps without that guard, so their failures propagate. A
 * null body, a missing key or a false value leaves the reports tracked.
 */
package report.upload;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import lang.Checks;

import network.ApiError;
import network.ApiResult;
import network.RequestHandler;

import storage.ReportTracker;
import reports.ReportItem;
import logging.ErrorLogger;

public final class ReportUploadCallback implements RequestHandler.ResultListener {

    public final int kind;
    /**
     * Raw list of ReportItem values that were sent; it is cast to List<ReportItem> when iterated.
     */
    public final List reports;

    public ReportUploadCallback(List reports, int kind) {
        this.kind = kind;
        this.reports = reports;
    }

    @Override
    public final void onResponse(ApiResult response) {
        JSONObject responseObject = response.jsonObject;
        ApiError e = response.error;

        // Both kinds remove the sent reports once the server reports success; kind 0 runs guarded
        switch (kind) {
            case 0:
                if (ErrorLogger.isDisabled(ReportUploader.class))
                    return;
                try {
                    Checks.checkNotNull(this.reports, "$validReports");
                    if (e == null) {
                        try {
                            // getBoolean throws JSONException when the key is absent or not a
                            // boolean. That is caught below and treated like an unsuccessful
                            // reply.
                            if (Checks.areEqual(responseObject == null ? null : Boolean.valueOf(responseObject.getBoolean("success")), Boolean.TRUE)) {
                                for (ReportItem reportItem : (List<ReportItem>) reports) {
                                    ReportTracker.remove(reportItem.fileName);
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                } catch (Throwable throwable) {
                    ErrorLogger.handleThrowable(ReportUploader.class, throwable);
                }
                return;
            default:
                Checks.checkNotNull(reports, "$validReports");
                if (e == null) {
                    try {
                        if (Checks.areEqual(responseObject == null ? null : Boolean.valueOf(responseObject.getBoolean("success")), Boolean.TRUE)) {
                            for (ReportItem reportItem : (List<ReportItem>) reports) {
                                ReportTracker.remove(reportItem.fileName);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
                break;
        }
    }
}
