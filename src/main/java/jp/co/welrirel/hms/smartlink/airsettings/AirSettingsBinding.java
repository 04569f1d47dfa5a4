/*
 * Holds typed references to the views of the air-settings screen layout, so callers can reach them
 * without lookups. The subclass constructor resolves every view from the inflated layout and
 * passes all thirty-two of them to this constructor. This class keeps fourteen of them as public
 * final fields. The data-binding base class receives the component, the root and the local field
 * count.
 */
package jp.co.welrirel.hms.smartlink.airsettings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

public abstract class AirSettingsBinding extends ViewDataBinding {
  /**
   * Field names differ from the layout names: this field receives itemAirDirection. In the same
   * way, modeLayout, sleepTimeLayout and timeLayout receive itemMode, itemSleepTimeSetting and
   * itemTimeSetting.
   */
  public final LinearLayout airDirectionLayout;

  public final LinearLayout modeLayout;

  public final LinearLayout sleepTimeLayout;

  public final LinearLayout timeLayout;

  public final CoordinatorLayout coordinatorLayout;

  public final RadioButton advanceRadio;

  public final RadioButton offRadio;

  public final RadioButton onRadio;

  public final RadioButton sleepRadio;

  public final ImageButton saveButton;

  public final TextView sleepingText;

  public final TextView wakeupText;

  public final TextView temperatureText;

  public final TextView temperatureUnitText;

  /**
   * Parameters are matched by position: the subclass passes its views in exactly this order.
   * Inserting, removing or swapping a parameter here needs the matching change in the caller, or a
   * view lands in the wrong field or fails its cast.
   */
  protected AirSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView airDirectionLandscape, ImageView airDirectionPortrait, ImageView airFlow,
      Toolbar appBar, ImageView btnNotifiSettingInformation, LinearLayout itemAirDirection,
      LinearLayout itemControl, LinearLayout itemMode, LinearLayout itemRepeat,
      LinearLayout itemSleepTimeSetting, LinearLayout itemTimeSetting,
      CoordinatorLayout coordinatorLayout, TextView modeText, RadioButton radioAdvance,
      RadioButton radioOff, RadioButton radioOn, RadioButton radioSleep, CheckBox repeatCheckbox,
      TextView repeatCheckboxText, TextView repeatFri, TextView repeatMon, TextView repeatSat,
      TextView repeatSun, TextView repeatThu, TextView repeatTue, TextView repeatWed,
      ImageButton save, TextView sleepTimeSettingSleeping, TextView sleepTimeSettingWakeup,
      TextView temperatureText, TextView temperatureUnit, TextView timeSetting) {
    super(_bindingComponent, _root, _localFieldCount);
    this.airDirectionLayout = itemAirDirection;
    this.modeLayout = itemMode;
    this.sleepTimeLayout = itemSleepTimeSetting;
    this.timeLayout = itemTimeSetting;
    this.coordinatorLayout = coordinatorLayout;
    this.advanceRadio = radioAdvance;
    this.offRadio = radioOff;
    this.onRadio = radioOn;
    this.sleepRadio = radioSleep;
    this.saveButton = save;
    this.sleepingText = sleepTimeSettingSleeping;
    this.wakeupText = sleepTimeSettingWakeup;
    this.temperatureText = temperatureText;
    this.temperatureUnitText = temperatureUnit;
  }
}
