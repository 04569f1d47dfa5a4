/*
 * Single-button message dialog that cannot be cancelled, with its text kept in the arguments
 * Bundle. show makes the caller the target fragment; OK calls the target's onActivityResult
 * directly with RESULT_OK and the stored arguments as extras. dismissAll closes every such dialog
 * in an activity.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class MessageDialogFragment extends DialogFragment {

    private enum ArgKey {
        MESSAGE
    }

    public static final String TAG = MessageDialogFragment.class.getSimpleName();

    /**
     * Walks the activity's top-level fragments; dialogs closed this way send no result to their
     * target.
     */
    public static void dismissAll(FragmentActivity fm) {
        List<Fragment> fragments = fm.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof MessageDialogFragment) {
                    ((MessageDialogFragment) f).dismiss();
                }
            }
        }
    }

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment f = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ArgKey.MESSAGE.toString(), message);
        f.setArguments(args);
        return f;
    }

    public static void show(Fragment caller, int requestCode, int resId) {
        // The string is resolved through the caller's context, so caller must be attached.
        show(caller, requestCode, caller.getContext().getString(resId));
    }

    public static void show(Fragment caller, int requestCode, String message) {
        MessageDialogFragment f = newInstance(message);
        f.setCancelable(false);
        f.setTargetFragment(caller, requestCode);
        f.show(caller.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getArguments().getString(ArgKey.MESSAGE.toString()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Fragment caller = getTargetFragment();
                int requestCode = getTargetRequestCode();
                Intent data = new Intent();
                // The extras carry the text under the key MESSAGE; BaseFragment.showMessage uses
                // request code 1, which BaseFragment.onActivityResult ignores.
                data.putExtras(getArguments());
                caller.onActivityResult(requestCode, Activity.RESULT_OK, data);
            }
        });
        // バックキーで閉じない
        setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

}
