/*
 * DialogFragment that shows a ProgressDialog with a message taken from its arguments, so the text
 * survives recreation. BaseFragment creates it with newInstance and later finds it by tag to
 * dismiss it.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    private enum Arg {
        MESSAGE
    }

    /**
     * Uses the full class name; BaseFragment appends a resource id to it to make one tag per
     * message.
     */
    public static final String TAG = ProgressDialogFragment.class
            .getName();

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(Arg.MESSAGE.toString(), message);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        progressDialog.setMessage(getArguments().getString(
                Arg.MESSAGE.toString()));
        dialog = progressDialog;

        // The back key cannot close it; it goes away only through dismiss, as BaseFragment does.
        setCancelable(false);

        return dialog;
    }
}
