/*
 * Shows an appliance's timers in a modal list and lets the user add one, open one, or switch one
 * on or off. bindState stores the device state and starts a timer fetch on a background thread. It
 * also arms a five-second runnable that shows a progress message if no answer has come. The API
 * answers through onSuccess and onError, which cancel that runnable and post UI work to uiHandler.
 * A "timer_get" answer rebuilds the list, and a "timer_update" answer re-fetches and calls the
 * activity's onDone. setupView must run before bindState, since it creates host, uiHandler, the
 * list and its adapter.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.aircon.frame.DriveState;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself, through self or TimerFragment.this, as the ApplianceApi callback for both the
 * fetch and the update calls.
 */
public class TimerFragment extends BaseModalFragment implements ApplianceApi.ResponseCallback {
    public static final String TAG = TimerFragment.class.getSimpleName();
    private ListView timerList;
    private ArrayList<TimerSetting> timers;
    private ArrayAdapter<TimerSetting> adapter;
    private ActivityHost host;
    /**
     * Same object as this, kept so the anonymous dialog listeners can pass the fragment as the
     * update callback.
     */
    private TimerFragment self;
    /**
     * Created in setupView, so it posts to the looper of the thread that ran setupView; background
     * callbacks use it to reach the UI.
     */
    private Handler uiHandler = null;
    private DriveState device;
    private BackListener navigator;
    /**
     * Replaced by a new Handler on every bindState call. It and timeoutRunnable stay null until
     * bindState first runs.
     */
    private Handler delayHandler;
    private Runnable timeoutRunnable;

    /**
     * Stores resId in the arguments Bundle under the key "resId".
     */
    public static  TimerFragment newInstance(int resId){
        TimerFragment fragment = new TimerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("resId",resId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timeoutRunnable is non-null only after bindState, which also creates delayHandler, so
        // this removal never reaches a null handler.
        if (this.timeoutRunnable != null) {
            this.delayHandler.removeCallbacks(this.timeoutRunnable);
        }
    }
    @Override
    public void setupView(View contentView) {
        // The activity must implement both BackListener and ActivityHost, or these casts throw
        // ClassCastException.
        this.navigator = (BackListener) getActivity();
        this.self = this;
        this.host = (ActivityHost) getActivity();
        this.uiHandler = new Handler();
        ImageButton addBtn = contentView.findViewById(R.id.timer_add);
        addBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                navigator.onBack();
                // The limit is ten timers. With ten or more listed, only an alert is shown.
                // Otherwise the timer setting screen opens with a null timer and this dialog is
                // dismissed.
                if(timers.size()>=10){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("");
                    builder.setMessage(R.string.time_alert_limit);
                    builder.setPositiveButton("OK",null);
                    builder.show();
                }else {
                    ActivityNavigator.getInstance().toTimerSetting(getActivity(), null, host.getNavigator(), device
                            , false, null, null);
                    host.dismiss();
                }
            }
        });

        this.timerList = contentView.findViewById(R.id.timer_setting_list);
        // Later updates change this list in place and then call notifyDataSetChanged on the
        // adapter built from it.
        this.timers = new ArrayList<>();
        this.adapter = new TimerSettingAdapter(this.timers,getActivity());
        this.timerList.setAdapter(this.adapter);
        this.timerList.setClickable(true);
        this.timerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {

                if (DebugLog.traceEnabled) DebugLog.logDebug(getClass(),String.format("onItemClick:" + view.getId()));
                // The clicked view's id decides the action: the switch sends an enable or disable
                // request, and the row opens that timer for editing.
                switch(view.getId()) {
                    case (R.id.soft_switch):
                        TimerSetting timer = timers.get(position);
                        final CompoundButton toggle = (SwitchCompat) view;
                        // The timer in the list is changed before the user confirms, and newJson
                        // is built from it now, so both dialogs send this state.
                        timer.setEnabled(toggle.isChecked());
                        JSONObject newJson = timer.toJson(getContext());
                        final int applianceId = PreferenceStore.getApplianceId(getActivity(), host.getNavigator().productCode);
                        final AppModel model = AppModel.getInstance();
                        final TimerSetting setSetting = timer;
                        final AlertDialog.Builder builder;
                        // The two branches differ only in their confirmation message. OK sends
                        // updateTimer and shows progress. Cancel calls bindState, which re-fetches
                        // the timers so the list shows the fetched state again.
                        if(toggle.isChecked()){
                            navigator.onBack();
                            builder = new AlertDialog.Builder(getContext());
                            builder.setCancelable(false);
                            builder.setMessage(getString(R.string.confirm_request_timer));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    model.getApplianceApi().updateTimer(model.getCurrentAccount().getId(),
                                            String.valueOf(applianceId),
                                            String.valueOf(setSetting.getTimerId()),
                                            newJson,
                                            self);
                                    host.showProgress(getString(R.string.progress_command_device));
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bindState(device);
                                }
                            });
                        } else {
                            navigator.onBack();
                            builder = new AlertDialog.Builder(getContext());
                            builder.setCancelable(false);
                            builder.setMessage(getString(R.string.confirm_cancel_timer));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    model.getApplianceApi().updateTimer(model.getCurrentAccount().getId(),
                                            String.valueOf(applianceId),
                                            String.valueOf(setSetting.getTimerId()),
                                            newJson,
                                            self);
                                    host.showProgress(getString(R.string.progress_command_device));
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bindState(device);
                                }
                            });
                        }
                        builder.create().show();

                        break;
                    case (R.id.timer_setting_list_item):
                        // Opens the timer setting screen with the tapped timer, then dismisses
                        // this dialog.
                        ActivityNavigator.getInstance().toTimerSetting(getActivity(), timers.get(position), host.getNavigator(), device
                                , false, null, null);
                        host.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Empty here; showError calls it after the user dismisses an error message.
     */
    protected void onErrorConfirmed() {
    }


    @Override
    public void bindState(ExpiringInfo deviceState) {
        // Every call re-fetches, so this also serves as the refresh after an update, a cancelled
        // toggle or an error.
        this.device = (DriveState) deviceState;
        requestTimers();
        // Only one timeout is pending at a time: the previous one is removed before a new one is
        // posted 5000 ms out.
        if(this.timeoutRunnable!=null) this.delayHandler.removeCallbacks(this.timeoutRunnable);
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
        // getString throws IllegalStateException if the fragment is no longer attached when the
        // delay ends; the error is logged instead of crashing.
        try{
                    host.showProgress(getString(R.string.progress_timer_get));
                }catch (IllegalStateException err){
                    DebugLog.logError(TimerFragment.this.getClass(),"Error when showProgress: " + err.toString());
                }
            }
        };
        this.delayHandler = new Handler();
        this.delayHandler.postDelayed(this.timeoutRunnable,5000);
    }


    private void requestTimers() {
        // The appliance id is read on the calling thread. The worker thread then shows the lock
        // view through uiHandler and calls fetchTimers with this fragment as the callback.
        int applianceId = PreferenceStore.getApplianceId(getActivity(), host.getNavigator().productCode);
        final AppModel model = AppModel.getInstance();
        final View lockView = host.findView(R.id.lock_view);
        new Thread() {
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lockView != null) {
                            // 操作をブロックする
                            lockView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                model.getApplianceApi().fetchTimers(model.getCurrentAccount().getId(),
                        String.valueOf(applianceId),
                        TimerFragment.this);
            }
        }.start();
    }

    @Override
    public void onSuccess(final String apiNo, JSONObject json) {
        // Any answer cancels the pending progress timeout. If it has already fired, the
        // dismissProgress calls below remove the progress it showed.
        if(this.timeoutRunnable!=null) this.delayHandler.removeCallbacks(this.timeoutRunnable);
        if (DebugLog.traceEnabled) DebugLog.logDebug(TimerFragment.class,String.format("OnComplete"));
        final View lockView = host.findView(R.id.lock_view);
        if(apiNo.compareTo("timer_get") == 0){
            uiHandler.post(new Runnable() {
                public void run() {
                    // The inner post runs after the outer runnable returns, so dismissProgress
                    // runs before the lock view is hidden.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lockView != null) {
                                lockView.setVisibility(View.GONE);
                            }
                        }
                    });
                    host.dismissProgress();
                }
            });
            // Runs on whatever thread delivered this callback; updateTimers posts the list change
            // to uiHandler itself.
            updateTimers(json);
        }else if(apiNo.compareTo("timer_update") == 0){
            uiHandler.post(new Runnable() {
                public void run() {
                    host.dismissProgress();
                    // bindState re-fetches so the list shows the updated timer. The activity must
                    // implement Completable for the onDone cast.
                    bindState(device);
                    Toast.makeText(getContext(), getString(R.string.complete_succeed_timer_setting), Toast.LENGTH_SHORT).show();
                    ((Completable)getActivity()).onDone();
                }
            });
        }
    }

    @Override
    public void onError(final String apiNo, final int errorCode, final String message) {
        // Only a "timer_get" failure hides the lock view. Every failure, whatever its apiNo, then
        // shows its message on the UI thread.
        if(this.timeoutRunnable!=null) this.delayHandler.removeCallbacks(this.timeoutRunnable);
        if (DebugLog.warnEnabled) DebugLog.logError(TimerFragment.class,String.format("%d:%s"
                ,errorCode,message));
        final View lockView = host.findView(R.id.lock_view);
        if(apiNo.compareTo("timer_get") == 0){
            uiHandler.post(new Runnable() {
                public void run() {
                    if (lockView != null) {
                        lockView.setVisibility(View.GONE);
                    }
                }
            });
        }else if(apiNo.compareTo("timer_update") == 0){

        }
        uiHandler.post(new Runnable() {
            public void run() {
                showError(apiNo, errorCode, message);
            }
        });
    }


    /**
     * Every path ends by replacing the list with fetched. An empty "timers" array clears it. A
     * JSONException, from a missing "timers" key or a bad entry, keeps the entries parsed before
     * it; for example, if the third entry lacks "timer_id", the list shows the first two.
     */
    private void updateTimers(JSONObject json) {
        if (DebugLog.traceEnabled) DebugLog.logDebug(TimerFragment.class,String.format("completeGetTimer json:"+json.toString()));
        int i;
        // Filled here, on the API's thread; the adapter's list takes it over on the UI thread.
        final ArrayList<TimerSetting> fetched = new ArrayList<>();
        try{
            JSONArray jsonTimers = json.getJSONArray("timers");
            if (jsonTimers.length() > 0) {
                for (i = 0 ; i < jsonTimers.length() ; i++) {
                    JSONObject timer = jsonTimers.getJSONObject(i);
                    TimerSetting setting = TimerSetting.fromJson(getContext(),timer);
                    fetched.add(setting);
                }
                this.uiHandler.post(new Runnable() {
                    public void run() {
                        timers.clear();
                        timers.addAll(fetched);
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                this.uiHandler.post(new Runnable() {
                    public void run() {
                        timers.clear();
                        timers.addAll(fetched);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch(JSONException e) {
            e.printStackTrace();
            this.uiHandler.post(new Runnable() {
                public void run() {
                    timers.clear();
                    timers.addAll(fetched);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    protected void showError(String apiNo, int errorCode, String message) {
        String logMessage = "";
        // The message depends on apiNo and errorCode. A "timer_get" failure, a "timer_update"
        // conflict (ResultCodes.HTTP_CONFLICT) and any other "timer_update" failure each get their
        // own string; any other apiNo shows an empty message.
        if (apiNo.compareTo("timer_get") == 0) {
            logMessage = getString(R.string.error_timer_get);
            if (DebugLog.warnEnabled) DebugLog.logError(TimerFragment.class,getString(R.string.error_timer_get));
        } else if (apiNo.compareTo("timer_update") == 0) {
            if (errorCode == ResultCodes.HTTP_CONFLICT) {
                logMessage = getString(R.string.confirm_overlap_timer);
                if (DebugLog.warnEnabled) DebugLog.logError(TimerFragment.class,getString(R.string.confirm_overlap_timer));
            } else {
                logMessage = getString(R.string.error_timer_update);
            }
            if (DebugLog.warnEnabled) DebugLog.logError(TimerFragment.class,getString(R.string.error_timer_update));
        }
        final String action = apiNo;

        host.showMessage(logMessage,
                new BaseDialogActivity.MessageListener() {
                    public void onResult(int resultCode) {
                        // Once the user dismisses the message, failures other than "timer_get"
                        // re-fetch the timers, so a rejected toggle is shown as it was fetched.
                        if (!"timer_get".equals(action)) {
                            bindState(device);
                        }
                        onErrorConfirmed();
                    }
                });
        // Runs right after showMessage is called, not when the message is dismissed.
        host.dismissProgress();
    }
}
