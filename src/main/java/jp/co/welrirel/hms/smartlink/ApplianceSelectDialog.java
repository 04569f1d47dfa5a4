/*
 * Shows a multi-choice list of appliance names and, on confirmation, hands the IDs of the checked
 * appliances to the hosting ApplianceListActivity to start cooperation. newInstance stores the
 * list in the fragment arguments, and onCreateDialog reads it back to build the rows. Its click
 * listener greys out other rows that share the checked row's deviceClass, and enables the confirm
 * button only once two or more rows are checked. The checkedItems array is shared by both
 * listeners, and the AlertDialog keeps it current as rows are toggled.
 */
package jp.co.welrirel.hms.smartlink;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;
import jp.co.welrirel.hms.smartlink.asean.R;

public class ApplianceSelectDialog extends DialogFragment {
    public static final String TAG = ApplianceSelectDialog.class.getSimpleName();

    /**
     * The list is cast to ArrayList to fit the Bundle, so callers must pass an ArrayList of
     * Parcelable items; keeping it in the arguments lets a recreated fragment rebuild the same
     * list.
     */
    public static ApplianceSelectDialog newInstance(List<ApplianceInfo> appliances) {
        ApplianceSelectDialog adf = new ApplianceSelectDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("appliances", (ArrayList<? extends Parcelable>) appliances);
        adf.setArguments(args);
        return adf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ApplianceInfo> appliances = getArguments().getParcelableArrayList("appliances");
        List<String> items = new ArrayList<String>();
        for (ApplianceInfo appliance : appliances) {
            items.add(appliance.applianceName);
        }
        final CharSequence[] itemsArray = items.toArray(new CharSequence[0]);
        // All rows start unchecked; AlertDialog writes each toggle into this array before calling
        // the listener, so counting it below gives the current selection.
        final boolean[] checkedItems = new boolean[appliances.size()];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMultiChoiceItems(itemsArray, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                ApplianceInfo raItem = appliances.get(indexSelected);
                // Checking a row disables the other visible rows with the same deviceClass so they
                // cannot be picked alongside it; unchecking it enables them again.
                if (isChecked) {
                    for (int i = 0; i < appliances.size(); i++) {
                        if (indexSelected != i) {
                            ApplianceInfo item = appliances.get(i);
                            if (item.deviceClass.equals(raItem.deviceClass)) {
                                setRowState(((AlertDialog) dialog).getListView(), i, false);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < appliances.size(); i++) {
                        if (indexSelected != i) {
                            ApplianceInfo item = appliances.get(i);
                            if (item.deviceClass.equals(raItem.deviceClass)) {
                                setRowState(((AlertDialog) dialog).getListView(), i, true);
                            }
                        }
                    }
                }
                // Example: with rows A and B checked the count is 2 and the confirm button is
                // enabled; unchecking B drops it to 1 and disables the button.
                int checkCount = 0;
                for (int i=0; i < checkedItems.length; i++) {
                    if (checkedItems[i]) {
                        checkCount++;
                    }
                }
                Button btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (checkCount >= 2) {
                    btn.setEnabled(true);
                } else {
                    btn.setEnabled(false);
                }
            }
        })
                .setTitle(getString(R.string.confirm_cooperation_dialog_title))
                .setPositiveButton(getString(R.string.confirm_cooperation_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplianceListActivity a = ((ApplianceListActivity) getActivity());
                        List<Integer> sendAppliances = new ArrayList<Integer>();
                        int i = 0;
                        // i advances in step with the list so checkedItems[i] belongs to this
                        // appliance; IDs are looked up from the product code and sent in list
                        // order.
                        for (ApplianceInfo appliance: appliances) {
                            if (checkedItems[i]) {
                                sendAppliances.add(PreferenceStore.getApplianceId(a, appliance.productCode));
                            }
                            i++;
                        }
                        a.startCooperation(sendAppliances);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // The dialog is shown here because getButton returns null until it has been shown; the
        // confirm button then starts disabled since nothing is checked yet.
        AlertDialog ad = builder.create();
        ad.show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        return ad;
    }

    /**
     * Only rows on screen have a child view: position 5 with first visible position 3 maps to
     * child 2, and an off-screen row gives null and is left unchanged. A disabled row is made
     * clickable so it takes the tap itself instead of the list toggling it.
     */
    private static void setRowState(ListView lv, int position, boolean enabled) {
        View child = lv.getChildAt(position - lv.getFirstVisiblePosition());
        if (child != null) {
            child.setEnabled(enabled);
            child.setClickable(!enabled);
        }
    }
}
