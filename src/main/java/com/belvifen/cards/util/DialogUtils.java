package com.belvifen.cards.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.belvifen.cards.R;
import com.belvifen.cards.util.callbacks.BooleanCallback;

@SuppressWarnings("unused")
public class DialogUtils {

    /**
     * One loading dialog shared by the whole app; only the last one created is tracked.
     */
    private static ProgressDialog loadingDialog;

    /**
     * Not cancelable, so Back and outside taps do nothing; only OK closes it.
     */
    public static void showModalDialog(Context ctx, String msg) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Keeps the builder's default cancelable setting, so Back also closes it; the message comes
     * from a string resource.
     */
    public static void showConnectionErrorDialog(final Context ctx, int msgId) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(msgId)
                .setNeutralButton(ctx.getString(R.string.ok), null);
        builder.create().show();
    }

    public static void showDialog(final Context ctx, String msg) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.ok), null)
                .show();
    }

    /**
     * Cancelable only without a listener, so when a listener is given the dialog closes only
     * through OK, which calls it.
     */
    public static void showDialog(Context ctx, String msg, DialogInterface.OnClickListener buttonListener) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setCancelable(buttonListener == null)
                .setPositiveButton(ctx.getString(R.string.ok), buttonListener)
                .show();
    }

    /**
     * Same cancel rule as the String variant, with the message taken from a resource id.
     */
    public static void showDialog(Context ctx, int msgId, DialogInterface.OnClickListener buttonListener) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(msgId)
                .setCancelable(buttonListener == null)
                .setPositiveButton(ctx.getString(R.string.ok), buttonListener)
                .show();
    }

    public static void showDialog(Context ctx, int msgId) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.ok), null)
                .show();
    }

    /**
     * Title plus message; cancelable, and OK just closes it.
     */
    public static void showDialog(Context ctx, String msgTitle, String msgDescription) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msgDescription)
                .setTitle(msgTitle)
                .setCancelable(true)
                .setPositiveButton(ctx.getString(R.string.ok), null)
                .show();
    }

    public static void showProgressIndicator(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so surrounding views do not shift.
     */
    public static void hideProgressIndicator(ProgressBar progressBar) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true only when a showing dialog was dismissed.
     */
    public static boolean removeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            return true;
        }
        return false;
    }

    public static void showLoadingDialog(Context ctx, final DialogInterface.OnCancelListener onCancelListener, String loadingMessage) {
        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        // An already showing dialog is kept; its message and cancel listener stay, and this call's
        // are dropped.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        // Any failure while creating or showing is swallowed, so the dialog may simply not appear.
        try {
            removeLoadingDialog();
            // Indeterminate spinner, since no progress value is ever set.
            loadingDialog = ProgressDialog.show(ctx, "", loadingMessage, true);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cancels the dialog only when a cancel listener exists to react to it.
            if (onCancelListener != null) {
                loadingDialog.setCancelable(true);
                loadingDialog.setOnCancelListener(onCancelListener);
            } else {
                loadingDialog.setCancelable(false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * listener must be non-null; it gets true for the positive and false for the negative button.
     * Not cancelable, so Back cannot dismiss it without an answer.
     */
    public static void showYesNoDialog(Context ctx, String title, String msg, String positiveAnswerTitle, String negativeAnswerTitle, final BooleanCallback listener) {

        if (ctx == null || (ctx instanceof Activity && ((Activity) ctx).isFinishing())) {
            // make sure that we try to show a dialog
            // only inside an Activity that is still running.
            return;
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button code is ignored.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        listener.onResult(true);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        listener.onResult(false);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(positiveAnswerTitle, dialogClickListener)
                .setNegativeButton(negativeAnswerTitle, dialogClickListener)
                .show();
    }
}
