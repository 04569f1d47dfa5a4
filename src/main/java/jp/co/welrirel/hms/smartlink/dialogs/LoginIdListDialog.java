/*
 * Shows a dialog where the user picks one of the stored login IDs or a trailing entry for a new
 * ID. The IDs arrive as a string list in the fragment arguments. onCreateDialog wraps each ID as
 * type 0, appends the new-ID entry as type 1, and hands the list and the attached activity's
 * listener to the adapter. OK reports the adapter's selected item to the listener and Cancel
 * reports cancellation. Long presses on rows go from the adapter straight to the same listener.
 */
package jp.co.welrirel.hms.smartlink.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.asean.R;

public class LoginIdListDialog extends DialogFragment {

    private List<String> ids;
    /**
     * Filled in onCreateDialog and shared with the adapter. It always ends with the new-ID entry,
     * so it holds at least one item even when no IDs were passed.
     */
    private List<LoginIdItem> items = new ArrayList<>();

    private LoginIdListener listener;

    private LoginIdAdapter adapter;

    public LoginIdListDialog() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static LoginIdListDialog newInstance(ArrayList<String> ids) {
        LoginIdListDialog fragment = new LoginIdListDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ID_LIST, ids);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Missing arguments or a missing list leave only the new-ID entry in the dialog.
        if (getArguments() != null) {
            ids = getArguments().getStringArrayList(ARG_ID_LIST);
        }
        if (ids != null) {
            for (String id : ids) {
                items.add(existingItem(id));
            }
        }
        items.add(newItem(getString(R.string.login_new_login_id)));

        View fragment = LayoutInflater.from(getContext()).inflate(R.layout.fragment_login_id_list, null, false);
        View list = fragment.findViewById(R.id.list);

        if (list instanceof RecyclerView) {
            Context context = list.getContext();
            RecyclerView recyclerView = (RecyclerView) list;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new LoginIdAdapter(items, listener);
            recyclerView.setAdapter(adapter);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(fragment);
        builder.setTitle(R.string.login_select_login_id);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selected index starts at 0, so pressing OK without tapping a row returns the
                // first item. That is the first stored ID or, when none are stored, the new-ID
                // entry.
                listener.onIdSelected(adapter.getItems().get(adapter.getSelectedPosition()));
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelled();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LoginIdListener. Any other context fails here at attach
        // time, before the dialog is built.
        if (context instanceof LoginIdListener) {
            listener = (LoginIdListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    public static class LoginIdItem {
        public final String id;
        public final int type;

        public LoginIdItem(String id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface LoginIdListener {

        void onIdSelected(LoginIdItem item);

        void onIdLongClicked(LoginIdItem item);

        void onCancelled();
    }


    private static final String ARG_ID_LIST = "ARG_ID_LIST";

    /**
     * Type 0 marks an ID from the passed list, while newItem uses type 1 for the new-ID entry,
     * letting listeners tell the two apart.
     */
    public static LoginIdItem existingItem(final String id) {
        return new LoginIdItem(id, 0);
    }

    public static LoginIdItem newItem(final String id) {
        return new LoginIdItem(id, 1);
    }

}
