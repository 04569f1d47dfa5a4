/*
 * Shows a non-cancelable message alert with a single OK button and reports the press to the
 * hosting activity through MessageDialogListener. showMessage and showMessageRes put the text in
 * the arguments Bundle and keep the request code in a field. onSaveInstanceState and onCreate
 * carry that field across recreation. onCreateDialog builds the alert from the Bundle, and its OK
 * handler returns the request code, RESULT_OK and the arguments as Intent extras.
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

public class MessageDialogFragment extends DialogFragment {
    public static final String TAG = MessageDialogFragment.class.getSimpleName();

    /**
     * Key for requestCode in the saved instance state, kept apart from the arguments Bundle, which
     * holds only the message.
     */
    private static final String KEY_REQUEST_CODE = "requestCode";

    private int requestCode = 0;

    private enum MessageArgs {
        MESSAGE
    }

    public interface MessageDialogListener {
        void onResult(final int reqCode, final int resCode, final Intent intent);
    }

    public static MessageDialogFragment newInstance(String message) {
        final MessageDialogFragment dialogFragment = new MessageDialogFragment();
        final Bundle args = new Bundle();
        args.putString(MessageArgs.MESSAGE.toString(), message);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Resolves a string resource ID through the activity, then delegates to showMessage.
     */
    public static void showMessageRes(final AppCompatActivity activity, final int reqCode, int messageId) {
        showMessage(activity, reqCode, activity.getString(messageId));
    }

    public static void showMessage(final AppCompatActivity activity, final int reqCode, String message) {
        final MessageDialogFragment dialogFragment = newInstance(message);
        dialogFragment.setCancelable(false);
        dialogFragment.requestCode = reqCode;
        dialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state is null on first creation, so the value set by showMessage stays; after
        // recreation the saved value replaces the default of 0.
        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt(KEY_REQUEST_CODE, requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated dialog would report request code 0.
        outState.putInt(KEY_REQUEST_CODE, requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getArguments().getString(MessageArgs.MESSAGE.toString()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent();
                intent.putExtras(getArguments());
                // Only an activity implementing MessageDialogListener receives the result;
                // otherwise the press reports nothing.
                if (getActivity() instanceof MessageDialogListener) {
                    ((MessageDialogListener) getActivity()).onResult(requestCode, Activity.RESULT_OK, intent);
                }
            }
        });
        // Repeats the non-cancelable setting from showMessage, so this also holds when the dialog
        // is created some other way, e.g. after newInstance alone.
        setCancelable(false);
        return builder.create();
    }
}
