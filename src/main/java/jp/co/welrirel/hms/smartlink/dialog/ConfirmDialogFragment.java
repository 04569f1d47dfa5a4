/*
 * Shows a non-cancelable two-button alert for an activity and reports the pressed button back to
 * that activity through ConfirmDialogListener. showForResult builds the fragment with newInstance
 * and puts the title, message, button labels and request code in the arguments Bundle. It then
 * shows the dialog under TAG. onCreateDialog rebuilds the alert from that Bundle, so the texts and
 * code are still there when the fragment is recreated. Either button sends the request code,
 * RESULT_OK or RESULT_CANCELED, and an Intent holding every argument to the activity, but only if
 * the activity implements the listener.
 */
package jp.co.welrirel.hms.smartlink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class ConfirmDialogFragment extends DialogFragment {
    public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    /**
     * Defaults to 0. showForResult sets it, and onCreateDialog reloads it from the arguments,
     * keeping the current value when the key is absent, as after calling newInstance alone.
     */
    private int requestCode = 0;

    /**
     * Dismisses every ConfirmDialogFragment attached to the activity's support fragment manager
     * and leaves other fragments untouched.
     */
    public static void dismissAll(final FragmentActivity manager) {
        final List<Fragment> fragments = manager.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (final Fragment f : fragments) {
                if (f instanceof ConfirmDialogFragment) {
                    ((ConfirmDialogFragment) f).dismiss();
                }
            }
        }
    }

    /**
     * The constant names become the Bundle keys through toString(), so TITLE is stored under
     * "TITLE".
     */
    private enum ConfirmArgs {
        TITLE, MESSAGE, BUTTON1, BUTTON2, REQUEST_CODE
    }

    public interface ConfirmDialogListener {
        void onResult(final int reqCode, final int resCode, final Intent intent);
    }

    public static ConfirmDialogFragment newInstance(String title, String message, String button1, String button2) {
        final ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ConfirmArgs.TITLE.toString(), title);
        args.putString(ConfirmArgs.MESSAGE.toString(), message);
        args.putString(ConfirmArgs.BUTTON1.toString(), button1);
        args.putString(ConfirmArgs.BUTTON2.toString(), button2);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static void showForResult(final AppCompatActivity activity, final int reqCode, String title, String message, String button1, String button2) {
        final ConfirmDialogFragment dialogFragment = newInstance(title, message, button1, button2);
        dialogFragment.setCancelable(false);
        dialogFragment.requestCode = reqCode;
        // Also written to the arguments because the field alone is lost when the system recreates
        // the fragment; onCreateDialog reads it back from here.
        dialogFragment.getArguments().putInt(ConfirmArgs.REQUEST_CODE.toString(), reqCode);
        dialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        requestCode = getArguments().getInt(ConfirmArgs.REQUEST_CODE.toString(), requestCode);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getArguments().getString(ConfirmArgs.TITLE.toString()));
        builder.setMessage(getArguments().getString(ConfirmArgs.MESSAGE.toString()));
        builder.setPositiveButton(getArguments().getString(ConfirmArgs.BUTTON1.toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent();
                // The result Intent carries the whole argument Bundle, so the listener can read
                // the texts and REQUEST_CODE as extras.
                intent.putExtras(getArguments());
                // When the activity does not implement ConfirmDialogListener, nothing is reported
                // for the click.
                if (getActivity() instanceof ConfirmDialogListener) {
                    ((ConfirmDialogListener) getActivity()).onResult(requestCode, Activity.RESULT_OK, intent);
                }
            }
        });
        builder.setNegativeButton(getArguments().getString(ConfirmArgs.BUTTON2.toString()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent();
                intent.putExtras(getArguments());
                if (getActivity() instanceof ConfirmDialogListener) {
                    ((ConfirmDialogListener) getActivity()).onResult(requestCode, Activity.RESULT_CANCELED, intent);
                }
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
}
