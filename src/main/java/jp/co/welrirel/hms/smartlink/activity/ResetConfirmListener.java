/*
 * OK handler for the consumable reset dialog. It reads the adapter and row position held by
 * ResetClickListener, takes the row's consume type code and sends a reset command through the
 * owning ConsumeActivity.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.DialogInterface;

import jp.co.welrirel.hms.smartlink.api.CommandBuilder;

class ResetConfirmListener implements DialogInterface.OnClickListener {
    final ResetClickListener clickListener;
    ResetConfirmListener(ResetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConsumeActivity.ConsumeItemAdapter adapter = clickListener.adapter;
        // The adapter's context must be the ConsumeActivity, or this cast throws.
        ConsumeActivity activ = (ConsumeActivity)adapter.context;
        String code = adapter.items.get(clickListener.position).getConsumeType().code;
        // On new models code "04" is sent as "08"; every other code passes unchanged.
        if (clickListener.adapter.activity.airCleaner.isNewModel() && "04".equals(code)) {
            code = "08";
        }
        activ.executeCommand(new CommandBuilder(7, code, false, null));
    }
}
