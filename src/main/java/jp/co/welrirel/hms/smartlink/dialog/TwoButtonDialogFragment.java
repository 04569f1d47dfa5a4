/*
 * Shows a non-cancelable two-button alert on behalf of a fragment and delivers the choice to that
 * fragment's onActivityResult. showForResult stores the texts in the arguments Bundle and
 * registers the calling fragment as target together with the request code. It then shows the
 * dialog in that fragment's manager under TAG. onCreateDialog reads the texts back. At click time
 * each button looks up the target and code and passes RESULT_OK for the first button or
 * RESULT_CANCELED for the second, with the arguments as Intent extras.
 */
package jp.co.welrirel.hms.smartlink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class TwoButtonDialogFragment extends DialogFragment {
    public static final String TAG = TwoButtonDialogFragment.class.getSimpleName();

    /**
     * The constant names act as Bundle keys through toString().
     */
    private enum DialogArgs {
        TITLE, MESSAGE, BUTTON1, BUTTON2
    }

    public static TwoButtonDialogFragment newInstance(String title, String message, String button1, String button2) {
        final TwoButtonDialogFragment dialogFragment = new TwoButtonDialogFragment();
        final Bundle args = new Bundle();
        args.putString(DialogArgs.TITLE.toString(), title);
        args.putString(DialogArgs.MESSAGE.toString(), message);
        args.putString(DialogArgs.BUTTON1.toString(), button1);
        args.putString(DialogArgs.BUTTON2.toString(), button2);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static void showForResult(final Fragment fragment, final int reqCode, String title, String message, String button1, String button2) {
        final TwoButtonDialogFragment dialogFragment = newInstance(title, message, button1, button2);
        dialogFragment.setCancelable(false);
        // The request code travels with the target registration, so this class keeps no
        // request-code field or saved state of its own.
        dialogFragment.setTargetFragment(fragment, reqCode);
        // Uses the calling fragment's own manager, so the dialog lives beside its target.
        dialogFragment.show(fragment.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getArguments().getString(DialogArgs.TITLE.toString()));
        builder.setMessage(getArguments().getString(DialogArgs.MESSAGE.toString()));
        builder.setPositiveButton(getArguments().getString(DialogArgs.BUTTON1.toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read when the button is clicked rather than when the alert is built, so the
                // current target registration is the one used.
                final Fragment targetFragment = getTargetFragment();
                final int targetReqCode = getTargetRequestCode();
                final Intent intent = new Intent();
                // As in the positive handler, all arguments go back as extras so the target can
                // tell which dialog answered.
                intent.putExtras(getArguments());
                targetFragment.onActivityResult(targetReqCode, Activity.RESULT_OK, intent);
            }
        });
        builder.setNegativeButton(getArguments().getString(DialogArgs.BUTTON2.toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Fragment targetFragment = getTargetFragment();
                final int targetReqCode = getTargetRequestCode();
                final Intent intent = new Intent();
                intent.putExtras(getArguments());
                targetFragment.onActivityResult(targetReqCode, Activity.RESULT_CANCELED, intent);
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
}
