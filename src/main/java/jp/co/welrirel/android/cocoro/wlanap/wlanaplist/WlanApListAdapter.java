/*
 * Adapts a list of AccessPoint items to RecyclerView rows that show each SSID. The adapter keeps
 * its own item list, filled through clearItems and addItems, and callers must call
 * notifyDataSetChanged afterwards. A row tap goes to the item click listener and then to the
 * interaction listener. selectItem lets the owning fragment run the same selection without a tap.
 */
package jp.co.welrirel.android.cocoro.wlanap.wlanaplist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.welrirel.hms.smartlink.asean.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AccessPoint} and makes a call to the
 * specified {@link WlanApListFragment.OnListInteractionListener}.
 *
 */
public class WlanApListAdapter extends RecyclerView.Adapter<WlanApListAdapter.WlanApViewHolder> {

    private final WlanApListFragment.OnListInteractionListener interactionListener;

    /**
     * Written and read only by the owning fragment. It is true once a list or an error result has
     * arrived, and false while a connection request is running.
     */
    public boolean listLoaded;

    private final ItemClickListener itemClickListener;

    private final List<AccessPoint> apList = new ArrayList<>();

    public WlanApListAdapter(WlanApListFragment.OnListInteractionListener listener, ItemClickListener itemClickListener) {

        this.interactionListener = listener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public WlanApViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_aprow, parent, false);
        return new WlanApViewHolder(view);
    }

    /**
     * Calls only the item listener, unlike a tap, so the interaction listener is not notified.
     */
    void selectItem(AccessPoint apItem) {
        itemClickListener.onItemSelected(apItem);
    }

    @Override
    public int getItemCount() {
        return apList.size();
    }

    /**
     * Appends rather than replaces; callers clear first to avoid duplicate rows.
     */
    void addItems(List<AccessPoint> list) {
        this.apList.addAll(list);
    }
    void clearItems() { this.apList.clear();
    }

    interface ItemClickListener {
        void onItemSelected(AccessPoint apItem);
    }

    public class WlanApViewHolder extends RecyclerView.ViewHolder {
        public final View rowView;
        public final TextView ssidText;
        public AccessPoint apItem;

        public WlanApViewHolder(View view) {
            super(view);
            this.rowView = view;
            this.ssidText = (TextView) view.findViewById(R.id.ap_ssid);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + apItem.toString() + "'";
        }
    }

    @Override
    public void onBindViewHolder(final WlanApViewHolder holder, int position) {

        // Stores the item on the holder so the click listener reads whatever item is currently
        // bound to this recycled row.
        holder.apItem = apList.get(position);
        holder.ssidText.setText(apList.get(position).ssid);

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either listener may be null; each is checked separately, so one can fire without
                // the other.
                if (null != itemClickListener) {
                    itemClickListener.onItemSelected(holder.apItem);
                }
                if (null != interactionListener) {
                    interactionListener.onListFragmentInteraction();
                }
            }
        });
    }

}
