/*
 * Shows login IDs as a single-choice list of rows, each with the ID text and a radio button. The
 * adapter holds the caller's item list by reference, plus a selected index that starts at 0, so
 * the first row is checked until a row is tapped. A tap moves the index and rebinds every row so
 * that only the tapped row's radio is checked. A long press forwards that row's item to the
 * listener.
 */
package jp.co.welrirel.hms.smartlink.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.welrirel.hms.smartlink.asean.R;

public class LoginIdAdapter extends RecyclerView.Adapter<LoginIdAdapter.LoginIdViewHolder> {

    private final List<LoginIdListDialog.LoginIdItem> items;
    private final LoginIdListDialog.LoginIdListener listener;

    private int selectedPosition;

    public LoginIdAdapter(List<LoginIdListDialog.LoginIdItem> items, LoginIdListDialog.LoginIdListener listener) {
        this.items = items;
        this.listener = listener;

    }

    @Override
    public LoginIdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_iditem, parent, false);
        return new LoginIdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LoginIdViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.idText.setText(items.get(position).id);
        // The radio state comes only from selectedPosition on every bind, so a recycled row does
        // not keep a check from a previous item.
        holder.radioButton.setChecked(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public List<LoginIdListDialog.LoginIdItem> getItems() {
        return items;
    }

    public class LoginIdViewHolder extends RecyclerView.ViewHolder {

        public LoginIdListDialog.LoginIdItem item;
        public final View rootView;
        public final TextView idText;
        public final RadioButton radioButton;

        public LoginIdViewHolder(View view) {
            super(view);
            rootView = view;

            idText = (TextView) view.findViewById(R.id.login_id);
            radioButton = (RadioButton) view.findViewById(R.id.login_radio);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = getAdapterPosition();
                    // Every row is rebound, not just the old and new ones, because the previously
                    // selected row is not tracked separately.
                    LoginIdAdapter.this.notifyItemRangeChanged(0, items.size());
                }
            });

            rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onIdLongClicked(item);
                    // Returning false leaves the long press unconsumed by this listener.
                    return false;
                }
            });
        }
    }
}
