/*
 * Turns a result code into at most one toast: each known code picks its string resource, and any
 * other nonzero code shows the unknown-error text with the number. The HashMap and CommandResult
 * overloads take the code out of a reply, fall back to -1 and pass it to the int version.
 */
package com.zenlavik.fnmulticam.appinfo;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CommandResult;

import java.util.HashMap;

/**
 * Tells the user, in a toast, how a command ended. Positive codes are the app's own messages
 * after a success, negative ones are failures: the app's (-30, -100 ... -105) or the camera's
 * error codes, which are shown as an unknown error with their number. 0 says nothing.
 */
public class ErrorReporter {

    public static void report(int code, int duration) {
        int message;
        switch (code) {
            case 0:
                return;
            case 1:
                message = StringRes.fn_msg_setting_success;
                break;
            case 2:
                message = StringRes.fn_msg_setting_restart_camera;
                break;
            case 3:
                message = StringRes.fn_msg_setting_restart_wifi;
                break;
            case 4:
                message = StringRes.fn_msg_setting_reconnect;
                break;
            case 5:
                message = StringRes.fn_msg_setting_refreshed;
                break;
            case 6:
                message = StringRes.fn_msg_snapshot_saved;
                break;
            case -30:
                message = StringRes.fn_msg_camera_recording;
                break;
            case -100:
                message = StringRes.fn_msg_input_invalid;
                break;
            case -101:
                message = StringRes.fn_msg_snapshot_failed;
                break;
            case -102:
                message = StringRes.fn_msg_no_thumbnail;
                break;
            case -103:
                message = StringRes.fn_msg_camera_busy;
                break;
            case -104:
                message = StringRes.fn_msg_live_streaming_busy;
                break;
            case -105:
                message = StringRes.fn_msg_setting_unchanged;
                break;
            default:
                // Covers the camera's codes, the -1 fallback below and any positive code above 6;
                // -7, for instance, shows the unknown-error text with -7.
                MultiCamApplication.showToastResourceWithNumber(StringRes.fn_msg_unknown_error, code, duration);
                return;
        }
        MultiCamApplication.showToastResource(message, duration);
    }

    /**
     * A client reply: its errorCode.
     */
    public static void report(HashMap result, int duration) {
        Object code = result.get("errorCode");
        // A missing key or a value that is not an Integer, such as null or a String, becomes -1
        // instead of throwing.
        report(code instanceof Integer ? (Integer) code : -1, duration);
    }

    public static void report(CommandResult result, int duration) {
        // A successful result shows nothing even when it carries a code; a failure without an
        // error code reports -1.
        if (!result.success)
            report(result.error != null ? result.error : -1, duration);
    }
}
