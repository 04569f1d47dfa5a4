/*
 * Maps the one data-binding layout, `activity_timer_setting`, to `AirSettingsBindingImpl`, and
 * hands other lookups to the library's base-adapters mapper. A view's tag must be
 * "layout/activity_timer_setting_0" for a binding to be created.
 */
package jp.co.welrirel.hms.smartlink;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.airsettings.AirSettingsBindingImpl;
import jp.co.welrirel.hms.smartlink.asean.R;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYTIMERSETTING = 1;

  /**
   * Translates resource ids to local ids; `SparseIntArray.get` returns 0 for unknown ids, and the
   * binder methods treat 0 as "not ours".
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_timer_setting, LAYOUT_ACTIVITYTIMERSETTING);
  }

  @Override
  public int getLayoutId(String tag) {
    // Any other tag maps to 0.
    return "layout/activity_timer_setting_0".equals(tag) ? R.layout.activity_timer_setting : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // BR holds only _all (0): no layout declares variables.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A tag other than the expected one throws instead of returning null, so a layout mismatch
    // fails loudly.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYTIMERSETTING: {
          if ("layout/activity_timer_setting_0".equals(tag)) {
            return new AirSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_timer_setting is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * For view arrays it only checks that the first view has a tag, and then returns null for every
   * layout, including the one mapped here.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

}
