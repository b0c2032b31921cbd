/*
 * Builds unshown alert dialogs for API and stream errors, and each one carries the system alert
 * icon. The caller calls show() on the result. Where a message comes from a GeoScreenAPIError, a
 * null error or a null message falls back to a string resource. Some variants take a dismiss
 * listener, so the caller can act once the dialog closes, for example to remove the screen that
 * opened it.
 */
package com.syrelio.budka.taxitv.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syrelio.budka.taxitv.R;
import com.syrelio.budka.taxitv.models.GeoScreenAPIError;

public class GeoScreenAlerts {
    public static AlertDialog error(Context context, GeoScreenAPIError error) {
        return error(context, error, null);
    }

    /**
     * Uses the default_error string when either the error or its message is null. The dialog has
     * no buttons, so it closes by back or outside touch, and then the listener runs.
     */
    public static AlertDialog error(Context context, GeoScreenAPIError error, DialogInterface.OnDismissListener listener) {
        String errorMessage = (error == null || error.message == null)
                ? context.getString(R.string.default_error)
                : error.message;

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(errorMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        // A null listener is passed straight through, which leaves no dismiss callback.
        alertDialog.setOnDismissListener(listener);

        return alertDialog;
    }

    /**
     * The message is used as given, with no fallback. This is the variant to use when the text is
     * already resolved, such as a string resource read by the caller.
     */
    public static AlertDialog error(Context context, String message, DialogInterface.OnDismissListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        alertDialog.setOnDismissListener(listener);

        return alertDialog;
    }

    /**
     * Same fallback rule as error(), but with the offline_mode_restricted text. It adds an OK
     * button whose null click handler simply closes the dialog, and the close then reaches the
     * dismiss listener.
     */
    public static AlertDialog offlineModeError(Context context, GeoScreenAPIError error, DialogInterface.OnDismissListener listener) {
        String errorMessage = (error == null || error.message == null)
                ? context.getString(R.string.offline_mode_restricted)
                : error.message;

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(errorMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
        alertDialog.setOnDismissListener(listener);

        return alertDialog;
    }

    /**
     * No dismiss listener can be set here, and the text comes from acquireAccessTokenErrorMessage.
     */
    public static AlertDialog acquireAccessTokenError(Context context, GeoScreenAPIError error) {
        String errorMessage = acquireAccessTokenErrorMessage(context, error);
        return new AlertDialog.Builder(context)
                .setMessage(errorMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }

    public static AlertDialog geoStreamNotSupported(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.geo_stream_forbidden))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }

    public static AlertDialog emptyAccessToken(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.empty_token))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }

    /**
     * A PaymentIsRequired code replaces the server text with a local payment message. Any other
     * code returns error.message unchanged.
     */
    private static String acquireAccessTokenErrorMessage(Context context, GeoScreenAPIError error) {
        if (error.code == GeoScreenAPIError.Code.PaymentIsRequired) {
            return context.getString(R.string.reg_payment_is_required);
        }
        return error.message;
    }
}
