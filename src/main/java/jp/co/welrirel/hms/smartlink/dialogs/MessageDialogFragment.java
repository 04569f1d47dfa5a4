/*
 * Shows a simple alert dialog whose title, message and up to three button labels travel in the
 * fragment arguments, so they survive recreation. Clicks, cancel, dismiss and attach are reported
 * to an optional Listener. Builder collects the strings and hands them to newInstance, which also
 * sets the target fragment with the int tag as request code. The Listener is a plain field set
 * through setListener, not an argument, so it must be set before showing and is not restored when
 * the fragment is recreated.
 */
package jp.co.welrirel.hms.smartlink.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class MessageDialogFragment extends DialogFragment {

    /**
     * The int tag becomes the target request code. The String tag passed to Listener callbacks is
     * the fragment tag given when the dialog is shown, not this value.
     */
    public static MessageDialogFragment newInstance(final Fragment target, final int tag, final String title, final String message, final String positiveLabel, final String negativeLabel, final String neutralLabel) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTargetFragment(target, tag);
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_LABEL, positiveLabel);
        args.putString(ARG_NEGATIVE_LABEL, negativeLabel);
        args.putString(ARG_NEUTRAL_LABEL, neutralLabel);
        dialog.setArguments(args);
        return dialog;
    }

    public interface Listener {
        void onButtonClicked(int which, String tag);

        void onCancelled(String tag);

        void onDismissed(String tag);

        void onAttached(String tag);
    }

    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_NEGATIVE_LABEL = "arg_negative_label";
    private static final String ARG_NEUTRAL_LABEL = "arg_neutral_label";
    private static final String ARG_POSITIVE_LABEL = "arg_positive_label";
    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    private String neutralLabel;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final Bundle args = getArguments();
        if (args != null) {
            title = args.getString(ARG_TITLE);
            message = args.getString(ARG_MESSAGE);
            positiveLabel = args.getString(ARG_POSITIVE_LABEL);
            negativeLabel = args.getString(ARG_NEGATIVE_LABEL);
            neutralLabel = args.getString(ARG_NEUTRAL_LABEL);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The title and each of the three buttons are added only when their text is non-empty, so
        // a null or empty label leaves that button out. For example, setting only a positive label
        // gives a one-button dialog.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(positiveLabel)) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    if (listener != null) {
                        // which is the framework's button constant, such as
                        // DialogInterface.BUTTON_POSITIVE, so the listener can tell the three
                        // buttons apart through one callback.
                        listener.onButtonClicked(which, getTag());
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    if (listener != null) {
                        listener.onButtonClicked(which, getTag());
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(neutralLabel)) {
            builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    if (listener != null) {
                        listener.onButtonClicked(which, getTag());
                    }
                }
            });
        }

        return builder.create();
    }

    private Listener listener;

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel also dismisses the dialog, so a listener sees onCancelled here and then
        // onDismissed.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled(getTag());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed(getTag());
            // Cleared after notifying, so a later dismissal of this instance reports nothing
            // unless setListener is called again.
            listener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a listener set before the fragment attaches, that is before it is shown, receives
        // this call.
        if (listener != null) {
            listener.onAttached(getTag());
        }
    }

    /**
     * Fields left unset stay null, so onCreateDialog omits the matching title or button.
     */
    public static class Builder {

        public MessageDialogFragment create(final Fragment target, final int tag) {
            return newInstance(target, tag, title, message, positiveLabel, negativeLabel, neutralLabel);
        }

        private String title;
        private String message;
        private String positiveLabel;
        private String negativeLabel;
        private String neutralLabel;

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveLabel(String positiveLabel) {
            this.positiveLabel = positiveLabel;
            return this;
        }

        public Builder setNegativeLabel(String negativeLabel) {
            this.negativeLabel = negativeLabel;
            return this;
        }

        public Builder setNeutralLabel(String neutralLabel) {
            this.neutralLabel = neutralLabel;
            return this;
        }
    }
}
