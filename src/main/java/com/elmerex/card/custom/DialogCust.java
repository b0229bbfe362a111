/*
 * Shows and hides a blocking spinner dialog. createLoadingDialog returns a ProgressDialog that is
 * already showing and that neither the back key nor an outside touch can close. The caller keeps
 * it and later passes it to closeDialog.
 */
package com.elmerex.card.custom;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogCust {

    /**
     * Creates and shows a loading dialog with the given message. It cannot be cancelled by the
     * user; close it with {@link #closeDialog(Dialog)}.
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /** Dismisses the dialog; does nothing for null. */
    public static void closeDialog(Dialog dialog) {
        // The isShowing check makes a repeated close harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
