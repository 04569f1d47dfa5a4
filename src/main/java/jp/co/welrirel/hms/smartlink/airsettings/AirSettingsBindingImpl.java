/*
 * Builds the air-settings binding from an inflated view tree. A static table maps each layout view
 * id to a slot index, mapBindings fills a 32-slot array from the tree using that table, and the
 * private constructor casts each slot into the superclass's view parameters. The layout declares
 * no variables and no observable fields, so binding work reduces to a dirty flag: construction
 * sets it, requestRebind schedules executeBindings, and executeBindings only clears it.
 */
package jp.co.welrirel.hms.smartlink.airsettings;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import jp.co.welrirel.hms.smartlink.asean.R;

public class AirSettingsBindingImpl extends AirSettingsBinding  {

    private static final IncludedLayouts sIncludes = null;
    /**
     * Slot indexes 1 to 31 are assigned here, and slot 0 is left for the root view, which is why
     * the CoordinatorLayout is read from bindings[0] below. The array size of 32 passed to
     * mapBindings must stay one more than the highest index.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.app_bar, 1);
        sViewsWithIds.put(R.id.item_control, 2);
        sViewsWithIds.put(R.id.btn_notifi_setting_information, 3);
        sViewsWithIds.put(R.id.radio_advance, 4);
        sViewsWithIds.put(R.id.radio_on, 5);
        sViewsWithIds.put(R.id.radio_off, 6);
        sViewsWithIds.put(R.id.radio_sleep, 7);
        sViewsWithIds.put(R.id.item_repeat, 8);
        sViewsWithIds.put(R.id.repeat_sun, 9);
        sViewsWithIds.put(R.id.repeat_mon, 10);
        sViewsWithIds.put(R.id.repeat_tue, 11);
        sViewsWithIds.put(R.id.repeat_wed, 12);
        sViewsWithIds.put(R.id.repeat_thu, 13);
        sViewsWithIds.put(R.id.repeat_fri, 14);
        sViewsWithIds.put(R.id.repeat_sat, 15);
        sViewsWithIds.put(R.id.repeat_checkbox, 16);
        sViewsWithIds.put(R.id.repeat_checkbox_text, 17);
        sViewsWithIds.put(R.id.item_time_setting, 18);
        sViewsWithIds.put(R.id.time_setting, 19);
        sViewsWithIds.put(R.id.item_sleep_time_setting, 20);
        sViewsWithIds.put(R.id.sleep_time_setting_sleeping, 21);
        sViewsWithIds.put(R.id.sleep_time_setting_wakeup, 22);
        sViewsWithIds.put(R.id.item_mode, 23);
        sViewsWithIds.put(R.id.mode_text, 24);
        sViewsWithIds.put(R.id.temperature_text, 25);
        sViewsWithIds.put(R.id.temperature_unit, 26);
        sViewsWithIds.put(R.id.item_air_direction, 27);
        sViewsWithIds.put(R.id.air_flow, 28);
        sViewsWithIds.put(R.id.air_direction_portrait, 29);
        sViewsWithIds.put(R.id.air_direction_landscape, 30);
        sViewsWithIds.put(R.id.save, 31);
    }

    public AirSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }
    /**
     * Slots are passed in the superclass's parameter order, not in index order. For example,
     * radioOff comes before radioOn there, so bindings[6] (radio_off) is passed before bindings[5]
     * (radio_on).
     */
    private AirSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[30]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.ImageView) bindings[28]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[18]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (android.widget.TextView) bindings[24]
            , (android.widget.RadioButton) bindings[4]
            , (android.widget.RadioButton) bindings[6]
            , (android.widget.RadioButton) bindings[5]
            , (android.widget.RadioButton) bindings[7]
            , (android.widget.CheckBox) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.ImageButton) bindings[31]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[19]
            );
        // The root's tag is cleared before setRootTag stores this binding on the root view.
        this.coordinatorLayout.setTag(null);
        setRootTag(root);
        // Marking the binding dirty makes hasPendingBindings report true until the first
        // executeBindings runs.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value means bindings are pending. Only bit 0x1 is set because there
                // is nothing finer-grained to track.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With nothing to bind, executing the bindings only resets the flag, so
            // hasPendingBindings returns false again.
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set. This initializer runs after the superclass constructor returns
     * and before the constructor body, whose invalidateAll then lowers the value to 0x1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
