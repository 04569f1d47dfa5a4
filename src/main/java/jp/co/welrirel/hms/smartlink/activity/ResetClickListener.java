/*
 * Click handler for a consumable row's reset button. It keeps the adapter, prompt text and row
 * position, and on click shows a confirmation dialog whose OK button is a ResetConfirmListener
 * that reads those same fields back.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.asean.R;

class ResetClickListener implements View.OnClickListener {
    final ConsumeActivity.ConsumeItemAdapter adapter;
    final String message;
    /**
     * Index into adapter.items that is read when OK is pressed, so it must still point at the same
     * row then.
     */
    final int position;
    ResetClickListener(ConsumeActivity.ConsumeItemAdapter adapter, String message, int position) {
        this.adapter = adapter;
        this.message = message;
        this.position = position;
    }
    @Override
    public void onClick(View view) {
        DebugLog.logDebug(ResetClickListener.class, String.format("reset onClick:"));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(adapter.context);
        // Back presses and outside taps cannot dismiss the dialog; the user must choose OK or
        // Cancel.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(adapter.activity.getString(R.string.confirm_dialog_reset_consume_title));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.ok, new ResetConfirmListener(this));
        // Cancel only closes the dialog; no command is sent.
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
