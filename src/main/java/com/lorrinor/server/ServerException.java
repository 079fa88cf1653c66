/*
 * An IOException that carries a numeric error code, with a static table that maps the codes -1
 * through -11 to string resource ids for alert messages.
 */
package com.lorrinor.server;

import com.lorrinor.R;

import java.io.IOException;
import java.util.HashMap;

public class ServerException extends IOException {
    public static HashMap<Integer, Integer> errorMessageIds;
    /**
     * Defaults to 0, which has no entry in errorMessageIds, so looking it up returns null.
     */
    public int errorCode = 0;
    
    public ServerException(int errorCode) {
        this.errorCode = errorCode;
    }
    
    static {
        // Filled once, when the class is first initialized.
        errorMessageIds = new HashMap<>();
        errorMessageIds.put(-1, R.string.alert_no_connect);
        errorMessageIds.put(-2, R.string.alert_certificate_fail);
        errorMessageIds.put(-3, R.string.alert_not_sign_in);
        errorMessageIds.put(-4, R.string.alert_sign_in_failed);
        errorMessageIds.put(-5, R.string.alert_server_access_error);
        errorMessageIds.put(-6, R.string.alert_server_fail);
        errorMessageIds.put(-7, R.string.alert_server_time_out);
        errorMessageIds.put(-8, R.string.alert_server_maintain);
        errorMessageIds.put(-9, R.string.alert_server_refused);
        errorMessageIds.put(-10, R.string.alert_response_data_error);
        errorMessageIds.put(-11, R.string.alert_image_upload_failed);
    }
}
