/*
 * Shows the signed-in account's notifications from the appliance API, filtered by a spinner.
 * Position 0 loads all messages, position 1 loads announcements, and each later position loads the
 * messages of one supported appliance. loadMessages sends the request with this activity as the
 * callback. onSuccess routes the reply by command name to a handler that refills the shared
 * messages list, stores the newest update time per appliance in PreferenceStore, and posts view
 * updates through handler. A row tap, or one of up to two row buttons, records a ButtonInfo and
 * passes control to handleNotificationAction, which opens a screen or sends a command through
 * NotificationCommandExecutor.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceFactory;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.enquete.EnqueteWebViewActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;
import jp.co.welrirel.hms.smartlink.notification.NotificationCommandExecutor;
import jp.co.welrirel.hms.smartlink.notification.NotificationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListActivity extends BaseDialogActivity
        implements ApplianceApi.ResponseCallback {

    /**
     * Intent action paired with the "notification_list_appliance_id" extra; createIntent sets
     * both.
     */
    public static final String ACTION_NOTIFICATION_LIST = AppModel.PACKAGE_NAME + ".NOTIFICATION_LIST";

    /**
     * Changes and returns the same Intent, so the call can be chained. onCreate reads the extra
     * only on a fresh start, to preselect that appliance in the spinner.
     */
    public static Intent createIntent(Intent intent, int applianceId) {
        intent.setAction(ACTION_NOTIFICATION_LIST);
        intent.putExtra("notification_list_appliance_id", applianceId);
        return intent;
    }

    private ListView listView;
    /**
     * The same list instance backs the adapter, so the reply handlers only clear and add to it and
     * then call notifyDataSetChanged. Replacing it with a new list would break the link to the
     * ListView.
     */
    private ArrayList<NotificationData> messages;
    private NotificationAdapter adapter;
    private TextView emptyView;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the thread that ran
     * onCreate. Every view change after a reply goes through it.
     */
    private Handler handler = null;
    private Spinner titleSpinner;
    /**
     * Set from the spinner's item id, which for an ArrayAdapter is the position. 0 means all
     * messages, 1 means announcements, and n >= 2 means applianceList.get(n - 2).
     */
    private long selectedFilterId = 0;
    /**
     * Only the appliances whose isSupported() is true, in model order. Spinner entries for them
     * start at position 2.
     */
    private ArrayList<ApplianceInfo> applianceList;
    /**
     * Holds the intent's appliance id until the spinner is built. loadMessages then overwrites it
     * with the id of the selected appliance.
     */
    private int applianceId = 0;
    /**
     * Terminal id read in loadMessages. updateLastReceived uses it as part of the key for stored
     * times, so it must be set before any reply is handled.
     */
    private int userId;

    /**
     * Rebuilds the list from the reply's "messages" array. Unlike the per-appliance handler, it
     * records the last update for every message, including those whose appliance id is 0.
     */
    private void handleAllMessages(JSONObject json) {
        if(DebugLog.traceEnabled){
            DebugLog.logDebug(getClass(), "completeGetAllMessage json:" + json.toString());
        }

        Handler h;
        Runnable r;
        try {
            // A missing "messages" key throws JSONException, which falls through to
            // showNoMessages.
            JSONArray messages_json = json.getJSONArray("messages");
            messages.clear();
            if (messages_json.length() > 0) {
                for( int i = 0; i < messages_json.length(); i++){
                    JSONObject message_json = messages_json.getJSONObject(i);
                    NotificationData msg = new NotificationData(message_json);
                    messages.add(msg);
                    updateLastReceived( msg.getApplianceId(), msg.getLastUpdate() );
                    // The check runs after the add, so at most 101 entries are kept. With 150
                    // entries, indices 0 to 100 are added.
                    if( i >= 100 ) break;
                }
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        titleSpinner.setClickable(true);
                        if(messages.size() == 0){
                            emptyView.setVisibility(View.VISIBLE);
                        }else{
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                };
            }else{
                messages.clear();
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        titleSpinner.setClickable(true);
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                };
            }

            // The view changes run on the handler's thread. The list itself has already been
            // filled by this point.
            h.post(r);
        } catch (JSONException e) {
            e.printStackTrace();
            showNoMessages();
        }
    }

    /** An unreadable reply: the list shows no messages and the filter can be chosen again. */
    private void showNoMessages() {
        // Also discards any entries a handler added before its parse failed partway through.
        messages.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleSpinner.setClickable(true);
                emptyView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles the reply for one appliance's messages. The code matches handleAllMessages except
     * for the appliance-id check below.
     */
    private void handleApplianceMessages(JSONObject json) {
        if(DebugLog.traceEnabled){
            DebugLog.logDebug(getClass(), "completeGetApplianceMessage json:" + json.toString());
        }

        Handler h;
        Runnable r;
        try {
            JSONArray messages_json = json.getJSONArray("messages");
            messages.clear();
            if (messages_json.length() > 0) {
                for( int i = 0; i < messages_json.length(); i++){
                    JSONObject message_json = messages_json.getJSONObject(i);
                    NotificationData msg = new NotificationData(message_json);
                    messages.add(msg);
                    // Entries with appliance id 0 leave the time stored under id 0 alone.
                    // handleAnnouncements uses that slot.
                    if( msg.getApplianceId() != 0 ) {
                        updateLastReceived(msg.getApplianceId(), msg.getLastUpdate());
                    }
                    // Same cap as handleAllMessages: at most 101 entries.
                    if( i >= 100 ) break;
                }
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        titleSpinner.setClickable(true);
                        if(messages.size() == 0){
                            emptyView.setVisibility(View.VISIBLE);
                        }else{
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                };
            }else{
                messages.clear();
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        titleSpinner.setClickable(true);
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                };
            }

            h.post(r);
        } catch (JSONException e) {
            e.printStackTrace();
            showNoMessages();
        }
    }

    /**
     * Rebuilds the list from the "announcements" array. Only entries whose "application" equals
     * the server config's application name contribute their "contents".
     */
    private void handleAnnouncements(JSONObject json) {
        if(DebugLog.traceEnabled){
            DebugLog.logDebug(getClass(), String.format("completeGetServiceNotification json:" + json.toString()));
        }

        Handler h;
        Runnable r;
        try {
            JSONArray annis = json.getJSONArray("announcements");
            messages.clear();
            if (annis.length() > 0) {
                for( int i = 0; i < annis.length(); i++){
                    JSONObject ann_json = annis.getJSONObject(i);
                    ApplianceFactory factory = new ApplianceFactory();

                    String appName = factory.createServerConfig().getApplicationName();
                    // getString throws if "application" is absent. One bad entry therefore empties
                    // the whole list through showNoMessages.
                    if( ann_json.getString("application").equals(appName) ){
                        JSONArray contents = ann_json.getJSONArray("contents");
                        if(contents.length()>0) {
                            for (int j = 0; j < contents.length(); j++) {
                                JSONObject mes_json = contents.getJSONObject(j);
                                NotificationData msg = new NotificationData(mes_json);
                                messages.add(msg);
                                // Every announcement's time is recorded under appliance id 0.
                                updateLastReceived(0, msg.getLastUpdate());
                                // Caps each matching announcement at 51 contents. Several matching
                                // announcements can together add more.
                                if (j >= 50) break;
                            }
                        }
                    }
                }
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        titleSpinner.setClickable(true);
                        if(messages.size() == 0){
                            emptyView.setVisibility(View.VISIBLE);
                        }else{
                            emptyView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                };
            }else{
                messages.clear();
                h = handler;
                r = new Runnable() {
                    @Override
                    public void run() {
                        titleSpinner.setClickable(true);
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                };
            }
            h.post(r);
        } catch (JSONException e) {
            e.printStackTrace();
            showNoMessages();
        }
    }

    /**
     * Sends the request for the current filter and makes the spinner unclickable until a reply or
     * error re-enables it.
     */
    private void loadMessages() {
        AppModel app = AppModel.getInstance();

        // Must run before any reply arrives, because updateLastReceived keys its stored times by
        // userId.
        userId = PreferenceStore.getTerminalId(this, app.getCurrentAccount().getUserId());

        if( selectedFilterId == 0 ){
            titleSpinner.setClickable(false);
            app.getApplianceApi().getAllMessages(app.getCurrentAccount().getAccessToken(), String.valueOf(userId), this);
        }else if( selectedFilterId == 1 ){
            titleSpinner.setClickable(false);
            app.getApplianceApi().getAnnouncements(app.getCurrentAccount().getAccessToken(), this);
        }else if( selectedFilterId > 1 ){
            // Example: filter 3 picks applianceList.get(1). This relies on the spinner order built
            // in onCreate.
            ApplianceInfo info = applianceList.get( (int)selectedFilterId - 2 );
            int applianceType = info.productCode;
            DebugLog.logDebug(getClass(), "deviceId:" + applianceType);
            applianceId = PreferenceStore.getApplianceId(this, applianceType );
            DebugLog.logDebug(getClass(), "applianceId:" + applianceId);
            // When no appliance id is stored for the product code, no request is sent. The spinner
            // stays clickable and the list stays as the listener cleared it.
            if( applianceId != 0 ) {
                titleSpinner.setClickable(false);
                app.getApplianceApi().getMessages(app.getCurrentAccount().getAccessToken(), String.valueOf(userId), String.valueOf(applianceId), this);
            }
        }
    }

    /**
     * Back goes to the appliance list through ActivityNavigator rather than simply finishing. The
     * toolbar Up button does the same.
     */
    @Override
    public void onBackPressed() {
        ActivityNavigator.getInstance().toApplianceListDefault(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );


        // Returning here leaves handler, the views and messages unset. None of the listeners are
        // installed in that case.
        if (isRedirectingToSplash()) {
            return;
        }

        handler = new Handler();

        setContentView(R.layout.activity_notification_list);

        // On recreation applianceId keeps its default of 0, because onSaveInstanceState stores
        // nothing. No appliance is then preselected.
        if( savedInstanceState == null ){
            applianceId = getIntent().getIntExtra("notification_list_appliance_id", 0);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // appliance list
        ArrayList<ApplianceInfo> list = AppModel.getInstance().getApplianceList();

        // Copies only supported appliances, so spinner positions and applianceList indices stay
        // two apart.
        this.applianceList = new ArrayList<ApplianceInfo>();
        for( ApplianceInfo info : list ){
            if( info.isSupported() ) {
                this.applianceList.add(info);
            }
        }

        // spinner
        String[] spinnerItems = new String[applianceList.size() + 2];
        spinnerItems[0] = getString(R.string.every_notifications);
        spinnerItems[1] = getString(R.string.notification_list_title1);

        // Example: with appliances [A, B], if B's stored id equals the intent's applianceId,
        // selectedIndex becomes 3. If several match, the last one wins.
        int spinIndex = 2;
        int selectedIndex = 0;
        for (ApplianceInfo note : applianceList) {
            // Looks up the id stored for the product code, the same lookup loadMessages uses.
            int id = PreferenceStore.getApplianceId( this, note.productCode );
            if( applianceId != 0 && id == applianceId ){
                selectedIndex = spinIndex;
            }
            spinnerItems[spinIndex++] = getString( R.string.notification_from, note.applianceName);
        }

        for (String spinnerItem : spinnerItems) {
            DebugLog.logDebug(getClass(), "spinner:" + spinnerItem);
        }

        titleSpinner = (Spinner) findViewById(R.id.notification_title_spinner);
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>( this,
                R.layout.spinner_notification_item, spinnerItems );
        spinAdapter.setDropDownViewResource(
                R.layout.spinner_notification_dropdown_item );
        titleSpinner.setAdapter(spinAdapter);
        // Set before the listener is attached. onCreate never calls loadMessages itself, so
        // loading starts only when this listener fires.
        titleSpinner.setSelection(selectedIndex);
        // Uses messages and adapter, which are assigned further down. They must exist by the time
        // the listener first runs.
        titleSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {
                selectedFilterId = id;
                // Clears the old filter's rows right away, so they are not shown while the new
                // request is pending.
                messages.clear();
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                loadMessages();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only shows a short toast. The filter and list are left unchanged.
                Toast.makeText(getApplicationContext(), "nothing", Toast.LENGTH_SHORT).show();
            }
        });

        // list
        listView = (ListView) findViewById( R.id.notification_list_view );

        messages = new ArrayList<>();
        adapter = new NotificationAdapter( messages,this );
        listView.setAdapter( adapter );

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the position i, not the id l. The adapter's item id is an expiration time,
                // not an index.
                final NotificationData notification = messages.get(i);
                // Rows without buttons, or without a tap entry, ignore taps.
                if( notification.getButtons() == null ) {
                    return;
                }
                final NotificationButton notificationButton = notification.getTap();
                if( notificationButton == null ){
                    return;
                }
                notification.getLog();
                // Records the message type and the "tap" selection on the tap button before
                // dispatch. The row buttons record "button1" or "button2" instead.
                NotificationButton.ButtonInfo action = new NotificationButton.ButtonInfo();
                action.setMessageType(notification.getType());
                action.setSelected("tap");
                notificationButton.setAction(action);

                handleNotificationAction(notification, notificationButton);
            }
        });

        // empty
        emptyView = (TextView) findViewById( R.id.notification_item_none );

    }


    /**
     * Returns silently when the button or its cmd is null. The branches are tested in order, so a
     * command that matches several predicates takes the first one.
     */
    public void handleNotificationAction( final NotificationData notification, final NotificationButton notificationButton ){
        if( notificationButton == null ) return;
        final String cmd = notificationButton.getCmd();
        if( cmd == null ) return;

        final int applianceId = notification.getApplianceId();
        final String notification_id = notification.getBoxId();
        final NotificationButton.NotificationParams param = notificationButton.getParams();
        final int log = notification.getLog();
        final NotificationButton.ButtonInfo action = notificationButton.getAction();

        // Passes this activity twice, once as the context and once as the ApplianceApi response
        // callback.
        final NotificationCommandExecutor executor = new NotificationCommandExecutor(this, cmd, applianceId, notification_id, param, log, action, this);
        if (NotificationCommandExecutor.isTransitionCommand(cmd)) {
            // activity transition command
            if( cmd.equals("trans_enquete") ){
                Intent intent = new Intent(this, EnqueteWebViewActivity.class);
                EnqueteWebViewActivity.createIntent( intent, applianceId, param.getValues() );
                startActivity(intent);
            }else{
                executor.openActivity(this);
                finish();
            }

        } else if (NotificationCommandExecutor.isCtrlCommand(cmd)) {
            // condition control command
            executor.run();
        }else if (NotificationCommandExecutor.isSetMildCommand(cmd)) {
            // The progress dialog is shown only when cmd is exactly "set_mild". Other commands in
            // this group are sent without it.
            if( cmd.equals("set_mild") ) {
                showProgress(getString(R.string.progress_command_device));
            }
            executor.executeSendLoose();

        }else if( NotificationCommandExecutor.isEventCommand(cmd) ){
            // Same exact-match check as the branch above.
            if( cmd.equals("set_mild") ) {
                showProgress(getString(R.string.progress_command_device));
            }
            executor.executeSendEvent();
        }else if( cmd.equals("nop") ){
            // Commands that match no branch do nothing beyond building the executor.
            executor.executeControl();
        }
    }

    /**
     * Only logs. No field is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(DebugLog.traceEnabled){
            DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<");
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(DebugLog.traceEnabled){
            DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ActivityNavigator.getInstance().toApplianceListDefault(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dismisses the progress dialog and shows a centred long toast, both on the handler's thread.
     */
    private void showCommandCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NotificationListActivity.this.dismissProgress();
                Toast toast = Toast.makeText(NotificationListActivity.this, getText(R.string.complete_command_device), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * 製品毎の最終受信情報を更新する
     */
    private void updateLastReceived( int applianceId, String date ){
        // Reads the time already stored for this userId and applianceId pair, to compare it with
        // the new one.
        String old_date = PreferenceStore.getApplianceIdWithIndex( this, userId, applianceId );
        Date old_dt = NotificationData.parseDate(old_date);
        Calendar old_cal = Calendar.getInstance();
        old_cal.setTime(old_dt);

        Date new_date = NotificationData.parseDate(date);
        Calendar new_cal = Calendar.getInstance();
        new_cal.setTime(new_date);

        // Writes only when the new time is strictly later. If the stored time is equal or later,
        // it is kept.
        if( new_cal.compareTo(old_cal) > 0 ){
            PreferenceStore.setApplianceIdWithIndex( this, userId, applianceId, date );
        }
    }

    /**
     * Makes the spinner clickable again and shows the empty view. The list is not cleared here;
     * the spinner listener already cleared it before the request.
     */
    @Override
    public void onError(final String command, final int errorCode, final String body) {
        if( DebugLog.warnEnabled ) DebugLog.logError(getClass(), String.format("%d:%s", errorCode, body));
        handler.post( new Runnable() {
            @Override
            public void run() {
                titleSpinner.setClickable(true);
                emptyView.setVisibility(View.VISIBLE);
                showErrorMessage(command, errorCode, body);
            }
        });
    }

    /**
     * Dispatches on the command name. Replies with any other name are ignored.
     */
    @Override
    public void onSuccess(final String command, final JSONObject json) {
        if(DebugLog.traceEnabled) DebugLog.logDebug(getClass(), String.format("OnComplete"));

        if( command.compareTo("messages") == 0 ){         // 家電個別
            handleApplianceMessages(json);
        }else if( command.compareTo("announcements") == 0 ) {     // お知らせ
            handleAnnouncements(json);
        }else if( command.compareTo("appevents") == 0 ) {
            // The progress dialog is dismissed here, and again inside the posted runnable of
            // showCommandCompleted.
            dismissProgress();
            showCommandCompleted();
        }else if( command.compareTo("all_messages") == 0 ){
            handleAllMessages(json);
        }
    }

    /**
     * Picks the error text by command name. "announcements" and "all_messages" share one text, and
     * any other command gets an empty message. The progress dialog is dismissed after the dialog
     * is requested.
     */
    protected void showErrorMessage(
            String commandName,
            final int resultCode,
            final String errorBody) {
        String msg;
        if( commandName.compareTo("messages") == 0 ) {         // 家電個別
            msg = getString(R.string.error_appliance_message_get);
            if( DebugLog.warnEnabled ) DebugLog.logError(this.getClass(), getString(R.string.error_appliance_message_get));
        }else if( commandName.compareTo("announcements") == 0 ) {  // お知らせ
            msg = getString(R.string.error_notification_get);
            if( DebugLog.warnEnabled ) DebugLog.logError(this.getClass(), getString(R.string.error_notification_get));
        }else if( commandName.compareTo("all_messages") == 0 ){
            msg = getString(R.string.error_notification_get);
            if( DebugLog.warnEnabled ) DebugLog.logError(this.getClass(), getString(R.string.error_notification_get));
        }else{
            msg = "";
        }
        showMessage(msg, new MessageListener() {
            @Override
            public void onResult(int button_type) {
                // onErrorDismissed is called only after the user closes the dialog.
                onErrorDismissed();
            }
        });
        dismissProgress();
    }

    // エラーメッセージを閉じた後に呼ばれる。サブクラスでオーバーライドする
    protected void onErrorDismissed(){

    }

    /**
     * Reads the list passed to its constructor, which is the activity's messages list, so getItem
     * and getCount follow whatever the reply handlers put there.
     */
    public class NotificationAdapter extends ArrayAdapter<NotificationData> {
        ArrayList<NotificationData> items;
        Context context;

        public NotificationAdapter(ArrayList<NotificationData> items, Context c) {
            super(c, R.layout.notification_list_item, items);
            this.items = items;
            this.context = c;
        }
        /**
         * Maps the icon code to a card drawable. "1" and any unrecognised code use the same
         * "other" drawable.
         */
        private int iconForType( String type ){
            if( type.equals("1") ){
                return R.drawable.notice_ic_card_other;
            }else if( type.equals("2") ){
                return R.drawable.notice_ic_card_service;
            }else if( type.equals("100") ){
                return R.drawable.notice_ic_card_airconditioner;
            }else if( type.equals("101") ){
                return R.drawable.notice_ic_card_aircleaner;
            }else if( type.equals("103") ){
                return R.drawable.notice_ic_card_aircon_airclean;
            }else{
                return R.drawable.notice_ic_card_other;
            }
        }
        @Override
        public NotificationData getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // アイテムのIDを提供するようにします。
        @Override
        public long getItemId(int position) {
            // Uses the expiration time as the item id instead of the position.
            return items.get(position).getExpirationTime();
        }


        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            DebugLog.logDebug( NotificationAdapter.class, String.format("getView:" + position ));
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.notification_list_item, parent, false);
            }

            TextView title = (TextView) view.findViewById(R.id.notification_title);
            title.setText(this.items.get(position).getTitle());

            Date date = NotificationData.parseDate(this.items.get(position).getLastUpdate());
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTime(date);
            // No locale is given, so the pattern is applied with the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            TextView date_tv = (TextView) view.findViewById(R.id.notification_date);
            date_tv.setText(sdf.format(cal.getTime()));

            TextView mes = (TextView) view.findViewById(R.id.notification_message);
            mes.setText(this.items.get(position).getMessage());

            ImageView icon = (ImageView) view.findViewById(R.id.notification_icon);
            icon.setImageResource(iconForType(this.items.get(position).getIcon()));

            final TextView sender = (TextView) view.findViewById(R.id.notification_sender);
            sender.setText(this.items.get(position).getDetail());

            final Button button1 = (Button) view.findViewById(R.id.notification_button1);
            final Button button2 = (Button) view.findViewById(R.id.notification_button2);
            // Both buttons are hidden first, because a recycled row may still show the previous
            // row's buttons.
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);

            final NotificationData notification = this.items.get(position);
            final List<NotificationButton> buttons = notification.getButtons();
            if( buttons != null ) {
                for (int btn_i = 0; btn_i < buttons.size(); btn_i++) {
                    final NotificationButton notifButton = buttons.get(btn_i);
                    // Skipped buttons still use up their index. If the first button is incomplete
                    // and the second is not, only button2 is shown. Buttons after the second are
                    // never shown.
                    if( notifButton.isMissingFields() ) continue;
                    if (btn_i == 0) {
                        button1.setVisibility(View.VISIBLE);
                        button1.setText(notifButton.getLabel());
                        // The listener captures this row's notification and button. It records
                        // "button1" before dispatching to handleNotificationAction.
                        button1.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NotificationButton.ButtonInfo action = new NotificationButton.ButtonInfo();
                                action.setMessageType(notification.getType());
                                action.setSelected("button1");
                                notifButton.setAction(action);

                                handleNotificationAction( notification, notifButton );
                            }
                        });
                    } else if (btn_i == 1) {
                        button2.setVisibility(View.VISIBLE);
                        button2.setText(notifButton.getLabel());
                        // Same as button1, but records the "button2" selection.
                        button2.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NotificationButton.ButtonInfo action = new NotificationButton.ButtonInfo();
                                action.setMessageType(notification.getType());
                                action.setSelected("button2");
                                notifButton.setAction(action);
                                handleNotificationAction( notification, notifButton );
                            }
                        });
                    }
                }
            }
            return view;
        }
    }
}
