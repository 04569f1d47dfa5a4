/*
 * Two-button alert dialog that cannot be cancelled, with title, message and button labels kept in
 * its arguments Bundle under the enum names. show makes the caller the target fragment, and each
 * button calls the target's onActivityResult directly: the first button with RESULT_OK, the second
 * with RESULT_CANCELED. dismissAll closes every such dialog in an activity without sending any
 * result.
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

public class ConfirmDialogFragment extends DialogFragment {

    private enum ArgKey {
        TITLE, MESSAGE, BUTTON1, BUTTON2
    }

    public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    /**
     * Walks the activity's top-level fragments; targets of dialogs closed this way get no
     * onActivityResult call.
     */
    public static void dismissAll(FragmentActivity fm) {
        List<Fragment> fragments = fm.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ConfirmDialogFragment) {
                    ((ConfirmDialogFragment) f).dismiss();
                }
            }
        }
    }

    public static ConfirmDialogFragment newInstance(String title, String message, String button1 , String button2) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ArgKey.TITLE.toString(), title);
        args.putString(ArgKey.MESSAGE.toString(), message);
        args.putString(ArgKey.BUTTON1.toString(), button1);
        args.putString(ArgKey.BUTTON2.toString(), button2);
        f.setArguments(args);
        return f;
    }

    /**
     * caller must be added to a fragment manager, since its manager hosts the dialog.
     * setCancelable(false) stops the back key and outside taps from closing it, so the dialog
     * closes only through its buttons or dismissAll.
     */
    public static void show(Fragment caller, int requestCode, String title, String message, String button1, String button2) {
        ConfirmDialogFragment f = newInstance(title, message, button1, button2);
        f.setCancelable(false);
        f.setTargetFragment(caller, requestCode);
        f.show(caller.getFragmentManager(), TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getArguments().getString(ArgKey.TITLE.toString()));
        builder.setMessage(getArguments().getString(ArgKey.MESSAGE.toString()));

        builder.setPositiveButton(getArguments().getString(ArgKey.BUTTON1.toString()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Fragment caller = getTargetFragment();
                int requestCode = getTargetRequestCode();
                Intent data = new Intent();
                // Extras repeat the arguments under the keys TITLE, MESSAGE, BUTTON1 and BUTTON2,
                // so a caller can see which dialog answered.
                data.putExtras(getArguments());
                // A dialog made with newInstance alone has no target fragment, so caller is null
                // here and the call throws.
                caller.onActivityResult(requestCode, Activity.RESULT_OK, data);
            }
        });
        builder.setNegativeButton(getArguments().getString(ArgKey.BUTTON2.toString()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Fragment caller = getTargetFragment();
                int requestCode = getTargetRequestCode();
                Intent data = new Intent();
                data.putExtras(getArguments());
                caller.onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

}
