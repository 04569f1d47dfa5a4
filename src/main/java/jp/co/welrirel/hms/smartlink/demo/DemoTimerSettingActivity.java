/*
 * Demo version of the timer setting screen. It reuses TimerSettingActivity's setup but replaces
 * saving and deleting with confirmation dialogs whose OK only shows the demo "cannot use" toast.
 * onCreate runs the parent setup first, then rewires the save button unless checkLaunchState
 * reports the screen as finished. The parent's isNewTimer flag chooses the save message and blocks
 * deletion.
 */
package jp.co.welrirel.hms.smartlink.demo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.activity.TimerSettingActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class DemoTimerSettingActivity extends TimerSettingActivity {
    /**
     * Dialog context, assigned in onCreate only after the launch check passes.
     */
    DemoTimerSettingActivity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), ">> onCreate <<");
        }

        // When checkLaunchState returns true, onCreate returns before thisActivity is set and
        // before the save button is rewired.
        boolean isFinished = isRedirectingToSplash();
        if (isFinished) {
            return;
        }
        thisActivity = this;

        // Replaces whatever listener the parent set on the save button, so a tap only leads to the
        // confirmation dialog and then the toast.
        binding.saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                builder.setCancelable(false);
                String message;
                // isNewTimer selects the register-timer message, otherwise the save-timer message;
                // both dialogs behave the same.
                if(isNewTimer){
                    message = getString(R.string.confirm_register_timer);
                }
                else {
                    message = getString(R.string.confirm_save_timer);
                }

                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(DemoTimerSettingActivity.this,
                                        getString(R.string.demo_cannot_use_button),
                                        Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog set = builder.create();
                set.show();
            }
        });
    }

    /**
     * Home closes the screen. Delete asks for confirmation unless isNewTimer is set, in which case
     * the item is consumed without a dialog. Other items go to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_delete_timer_setting:
                if(isNewTimer){
                   // Returning true marks the tap as handled, so nothing reaches the parent
                   // handler.
                   return true;
                }
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(thisActivity);
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage(getString(R.string.confirm_delete_timer));
                alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(DemoTimerSettingActivity.this,
                                getString(R.string.demo_cannot_use_button),Toast.LENGTH_SHORT).show();
                    }
                });
                alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog set = alertBuilder.create();
                set.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
