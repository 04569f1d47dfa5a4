/*
 * Lets the user pick which paired terminals to unlink from the selected appliance and removes them
 * one at a time through SmartLinkApi. The terminal list is fetched on start, or restored from
 * saved state, and shown in up to ten preset checkbox rows. The delete button copies the ticked
 * rows into checkedList and opens a confirmation dialog. Confirming starts a chain in which each
 * successful unpairing response sends the request for the next entry, indexed by doneCount. When
 * the last one succeeds and no terminals remain, the cooperation that includes this appliance is
 * looked up and deleted before the completion message returns to the appliance list.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.GeofenceManager;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import jp.co.welrirel.hms.smartlink.api.BoxId;
import jp.co.welrirel.hms.smartlink.api.SmartLinkApi;
import jp.co.welrirel.hms.smartlink.api.TerminalInfo;
import jp.co.welrirel.hms.smartlink.asean.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both SmartLinkApi and ApplianceApi results through the single onSuccess/onError pair,
 * telling them apart by the path string.
 */
public class UnpairingActivity extends BaseDialogActivity implements ApiBase.ApiCallback, ApplianceApi.ResponseCallback {

    /**
     * Action string that buildDeleteIntent puts on a launch intent for this screen.
     */
    public static final String ACTION_DELETE_PAIR = AppModel.PACKAGE_NAME + ".DELETE_PAIR";
    /**
     * Created in onCreate on the thread running it; API callbacks post their view updates through
     * it so they run on that thread.
     */
    private Handler handler = null;
    /**
     * Terminals from the fetch, in the same order as the rows of R.id.list, so row i belongs to
     * terminals.get(i). Entries are removed with removeAll once every chosen terminal is unpaired.
     */
    private ArrayList<TerminalInfo> terminals = null;
    /**
     * Terminals ticked at the last delete press; rebuilt from scratch on each press, and the
     * unpairing chain walks it by index.
     */
    private ArrayList<TerminalInfo> checkedList = null;
    /**
     * Size of checkedList taken at the press; the chain stops once doneCount reaches it.
     */
    private int checkedCount = 0;
    /**
     * Number of successful unpairings so far, which is also the index in checkedList of the next
     * terminal to unpair.
     */
    private int doneCount = 0;
    /**
     * Comes from the intent extra or the saved bundle and supplies the screen texts and the
     * productCode for the cooperation lookup; the fetch and unpair requests read the serial number
     * from AppModel's selected appliance instead.
     */
    private ApplianceInfo appliance;
    /**
     * When true, the confirmation dialog hides the ID and password fields and its OK button
     * unpairs without checks; its negation is passed to requestUnpairing.
     */
    private boolean isGlobal;
    /**
     * Last body received for "cooperations_get", read later by findCooperationId.
     */
    private JSONObject cooperations;
    /**
     * Marks the given intent with ACTION_DELETE_PAIR and adds the appliance under the "appliance"
     * key that onCreate reads; returns the same intent.
     */
    public static Intent buildDeleteIntent(Intent intent, ApplianceInfo appliance) {
        intent.setAction(ACTION_DELETE_PAIR);
        intent.putExtra("appliance", appliance);
        return intent;
    }

    /**
     * Index after which displayTerminals stops, so rows 0 through 9 (ten rows) can be filled; this
     * matches the ten-slot array in onSaveInstanceState and the 10 passed to the explanation text.
     */
    private static final int dispTerminalsMAX = 9;
    /**
     * Lets anonymous Runnables refer to the activity, for example as the ApplianceApi callback and
     * the PreferenceStore context.
     */
    private UnpairingActivity activity;


    /**
     * Opens dialog 0, the confirmation, only when at least one terminal is ticked; otherwise shows
     * the not-selected message.
     */
    private void confirmSelection() {
        if(checkedCount > 0) {
            showDialog(0);
        }
        else {
            String msg = getString(R.string.error_not_select);
            if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_not_select)); }
            showSimpleMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), ">> onCreate <<"); }
        // Stops before the layout or any field is set up when the base class is sending the user
        // to the splash screen.
        if(isRedirectingToSplash()) return;
        activity = this;
        setContentView(R.layout.unpairing);

        handler = new Handler();

        isGlobal = AppUtils.isGlobalBuild();

        // After recreation the list, tick states, selection and counters come from the bundle so
        // the rows are redrawn without a new fetch; the fetch repeats only when no list was saved.
        if(savedInstanceState != null) {
            // ユーザー情報を取得
            terminals = savedInstanceState.getParcelableArrayList("terminalList");

            boolean[] isCheckedTerms = savedInstanceState.getBooleanArray("checked");
            // Ticks are applied to the preset rows before displayTerminals sets their names; both
            // address the same rows by index.
            setCheckStates(terminals, isCheckedTerms);

            //checkedListの復元
            checkedList = savedInstanceState.getParcelableArrayList("checkedList");
            checkedCount = savedInstanceState.getInt("checkedCount");
            doneCount = savedInstanceState.getInt("countDone");
            appliance = savedInstanceState.getParcelable("appliance");
            if(terminals != null) {
                displayTerminals(terminals);
            } else {
                loadUser();
            }
        } else {
            Intent intent = getIntent();
            appliance = intent.getParcelableExtra("appliance");

            // A fresh start begins with an empty selection; the fetch result arrives in onSuccess
            // under "setting/terminal_GET".
            if(checkedList == null) checkedList = new ArrayList<TerminalInfo>();

            // ユーザー情報を取得
            loadUser();
        }
        Toolbar t= findViewById(R.id.app_bar);
        this.setSupportActionBar(t);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        TextView applianceName = findViewById(R.id.appliance_name);
        // appliance is used without a null check, so the launch intent or saved bundle must carry
        // the "appliance" entry.
        applianceName.setText(appliance.applianceName);

        TextView explanation = findViewById(R.id.explanation);
        // The 10 in the text matches the ten rows displayTerminals can fill.
        String explanationMsg = getString(R.string.explanation_register_delete, appliance.applianceName, 10);
        explanation.setText(explanationMsg);

        Button btnDelete = findViewById(R.id.btnDelete);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while busy to block double presses; the confirmation dialog's
                // dismiss listener clears the flag.
                if(isBusy()) return;
                setBusy(true);
                //クリック毎に、checkedListを初期化する様にする
                checkedList.clear();
                checkedCount = 0;
                LinearLayout list = findViewById(R.id.list);
                if(list != null) {
                    int cnt = list.getChildCount();
                    // Walks every row child of the list; a row counts only if its inner layout
                    // starts with a ticked CheckBox, and its index picks the matching terminal, so
                    // rows and terminals must stay in the same order.
                    for(int i=0; i<cnt; i++) {
                        LinearLayout layTerminal = (LinearLayout)list.getChildAt(i);
                        LinearLayout layCheck = (LinearLayout)layTerminal.getChildAt(0);
                        if(layCheck != null && layCheck.getChildAt(0) instanceof CheckBox) {
                            CheckBox checkTerminal = (CheckBox)layCheck.getChildAt(0);
                            if(checkTerminal.isChecked()) {
                                TerminalInfo terminal = terminals.get(i);
                                checkedList.add(terminal);
                            }
                        }
                    }
                    checkedCount = checkedList.size();
                    confirmSelection();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), ">> onResume <<"); }
        super.onResume();
    }

    @Override
    protected void	onDestroy() {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), ">> onDestroy <<"); }
        super.onDestroy();
    }


    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<"); }
        super.onSaveInstanceState(outState);
        // Tick states are saved only when a list exists; the array has one slot per possible row.
        if(terminals != null) {
            // ユーザー情報を保存しておく
            outState.putParcelableArrayList("terminalList", terminals);
            boolean[] isCheckedTerms = new boolean[10];
            readCheckStates(terminals, isCheckedTerms);
            outState.putBooleanArray("checked", isCheckedTerms);
        }
        //ユーザー選択結果の保存
        outState.putParcelableArrayList("checkedList", checkedList);
        outState.putInt("checkedCount", checkedCount);
        outState.putInt("countDone", doneCount);
        //家電情報の保存
        outState.putParcelable("appliance", appliance);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<"); }
        super.onRestoreInstanceState(state);
        // ユーザー情報を取得
        terminals = state.getParcelableArrayList("terminalList");

        boolean[] isCheckedTerms = state.getBooleanArray("checked");
        setCheckStates(terminals, isCheckedTerms);

        //checkedListの復元
        checkedList = state.getParcelableArrayList("checkedList");
        checkedCount = state.getInt("checkedCount");
        doneCount = state.getInt("countDone");
        //家電情報の復元
        appliance = state.getParcelable("appliance");
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        switch (id) {
            case 0:
                final Dialog dialog = new Dialog(UnpairingActivity.this, R.style.AppBaseTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.account_confirm);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Touches outside do not close the dialog, so only its buttons end it.
                dialog.setCanceledOnTouchOutside(false);
                // Every way the dialog closes, including the OK path after unpairCurrent, releases
                // the busy flag set by the delete button.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        asBaseDialogActivity().setBusy(false);
                    }
                });
                //タイトル行のElevation効果を有効に
                LinearLayout lnlType = dialog.findViewById(R.id.user_delete_header);
                // setElevation exists only from API level 21, so older devices get the header
                // without a shadow.
                if(Build.VERSION.SDK_INT >= 21) {
                    lnlType.setElevation(8);
                }
                Button cancel = dialog.findViewById(R.id.btnPrev);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // タイトル表示の変更
                TextView tvTitle = dialog.findViewById(R.id.dialog_title);
                tvTitle.setText(getText(R.string.drawer_menu_appliance_member));

                TextView windowTitle = dialog.findViewById(R.id.windowTitle);
                windowTitle.setText(R.string.title_account_confirm_delete_member);

                TextView labelSharpId = dialog.findViewById(R.id.labelSharpId);
                EditText edtSharpIdCheck = dialog.findViewById(R.id.edtSharpIdCheck);
                TextView labelPassword = dialog.findViewById(R.id.labelPassword);
                EditText edtPassword = dialog.findViewById(R.id.edtPwCheck);
                // Global builds skip the ID and password check, so the fields are hidden and
                // createConfirmListener installs a listener that unpairs directly.
                if(isGlobal) {
                    labelSharpId.setVisibility(View.GONE);
                    edtSharpIdCheck.setVisibility(View.GONE);
                    labelPassword.setVisibility(View.GONE);
                    edtPassword.setVisibility(View.GONE);
                }

                Button btnOK = dialog.findViewById(R.id.btnOK);
                // The listener captures this dialog's input fields, which is why it is created
                // here together with the dialog.
                btnOK.setOnClickListener(createConfirmListener(dialog));
                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 0:
                int cntTerm = checkedList.size();
                int nickNameCnt = 0;
                for(int i=0; i<cntTerm; i++) {
                    nickNameCnt = nickNameCnt + checkedList.get(i).getName().length();
                }
                if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), "onPrepareDialog  NickName count is " + nickNameCnt);}
                String strNickName = "";
                // Example: three names of 15 characters total 45, which exceeds 40, so each
                // becomes its first 8 characters plus the ellipsis, while a 6-character name stays
                // whole; at exactly 40 the full names are used.
                if(nickNameCnt > 40){// 全文字数が40文字を超えた場合は、各名前を8文字で省略する
                    for(int i=0; i<cntTerm; i++) {
                        if(i != 0) strNickName = strNickName + getString(R.string.separator);
                        String nickName = checkedList.get(i).getName();
                        strNickName = strNickName + ((nickName.length() > 8)? (nickName.substring(0, 8) + getString(R.string.ellipsis)):nickName);
                    }
                }
                else{
                    // このアカウントがチェックを入れている端末を表示する
                    for(int i=0; i<cntTerm; i++) {
                        if(i != 0) strNickName = strNickName + getString(R.string.separator);
                        strNickName = strNickName + checkedList.get(i).getName();
                    }
                }
                TextView explanation = dialog.findViewById(R.id.explanation);
                String explanationMsg = isGlobal ?
                        getString(R.string.confirm_delete_member_global_id, strNickName) :
                        getString(R.string.confirm_delete_member, strNickName);
                explanation.setText(explanationMsg);
                EditText edtSharpIdCheck = dialog.findViewById(R.id.edtSharpIdCheck);
                // Inputs are cleared before every show so an earlier attempt's ID and password are
                // not reused.
                edtSharpIdCheck.setText("");
                EditText edtPassword = dialog.findViewById(R.id.edtPwCheck);
                edtPassword.setText("");
                break;
            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    /**
     * Copies each row's tick into isChecked by index and returns the number of terminals; with a
     * null list it returns 0 and leaves the array untouched. The array needs one slot per
     * terminal.
     */
    private int readCheckStates(ArrayList<TerminalInfo> terms, boolean[] isChecked) {
        int number = 0;
        if(terms != null) {
            number = terms.size();
        } else {
            return number;
        }
        LinearLayout list = findViewById(R.id.list);
        if(list != null) {
            for(int i=0; i<number; i++) {
                LinearLayout layTerminal = (LinearLayout)list.getChildAt(i);
                if(layTerminal != null && ((LinearLayout)layTerminal.getChildAt(0)).getChildAt(0) instanceof CheckBox) {
                    CheckBox checkTerminal = (CheckBox)((LinearLayout)layTerminal.getChildAt(0)).getChildAt(0);
                    isChecked[i] = checkTerminal.isChecked();
                }
            }
        }
        return number;
    }

    /**
     * Inverse of readCheckStates: sets each row's box from isChecked[i] and does nothing when
     * terms is null; otherwise isChecked must be non-null with at least one slot per terminal.
     */
    private void setCheckStates(ArrayList<TerminalInfo> terms, boolean[] isChecked) {
        // チェックボックス表示欄をロードし直す
        int number = 0;
        if(terms != null) {
            number = terms.size();
        } else {
            return ;
        }
        LinearLayout list = findViewById(R.id.list);
        if(list != null) {
            for(int i=0; i<number; i++) {
                LinearLayout layTerminal = (LinearLayout)list.getChildAt(i);
                if(layTerminal != null && ((LinearLayout)layTerminal.getChildAt(0)).getChildAt(0) instanceof CheckBox) {
                    CheckBox checkTerminal = (CheckBox)((LinearLayout)layTerminal.getChildAt(0)).getChildAt(0);
                    checkTerminal.setChecked(isChecked[i]);
                }
            }
        }
    }

    /**
     * Writes each terminal's name into the label of the row at the same index and makes that row
     * visible; the rows must already exist in the layout, and the loop ends after index
     * dispTerminalsMAX.
     */
    private void displayTerminals(ArrayList<TerminalInfo> terms) {
        int size = terms.size();
        LinearLayout list = findViewById(R.id.list);
        if(list != null) {
            for(int i=0; i<size; i++) {
                TerminalInfo terminal = terms.get(i);
                LinearLayout	layTerminal = (LinearLayout)list.getChildAt(i);
                LinearLayout	layCheck = (LinearLayout)layTerminal.getChildAt(0);
                if(layCheck != null && layCheck.getChildAt(1) instanceof TextView) {
                    TextView showTerminal = (TextView)layCheck.getChildAt(1);
                    showTerminal.setText(terminal.getName());
                    layTerminal.setVisibility(View.VISIBLE);
                }
                if(i >= dispTerminalsMAX) break;
            }
        }
    }

    /**
     * Chooses the OK-button behaviour once, when the dialog is created, from isGlobal.
     */
    private View.OnClickListener createConfirmListener(final Dialog dialog) {
        View.OnClickListener listener = null;

        if(!isGlobal) {
            final EditText edtLoginId = dialog.findViewById(R.id.edtSharpIdCheck);
            final EditText edtBoxId = dialog.findViewById(R.id.edtPwCheck);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // case for japanese
                    AppModel	model = AppModel.getInstance();
                    AccountInfo	currentAccount = model.getCurrentAccount();
                    boolean      bResult = true;
                    String      errMsg = "";

                    // The entered ID is trimmed and lower-cased before comparison, while the
                    // password field is compared exactly as typed.
                    String inputId = edtLoginId.getText().toString().trim().toLowerCase();
                    String inputBoxId = edtBoxId.getText().toString();

                    // Checks run in order and stop at the first failure: empty ID, empty password,
                    // ID unlike the current account's login ID, then password unlike its box ID;
                    // both mismatches show the same authentication error.
                    if(inputId.isEmpty()) {
                        bResult = false;
                        errMsg = getString(R.string.error_not_input, getString(R.string.id));
                        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.id))); }
                    } else if(inputBoxId.isEmpty()) {
                        // case for nothing typed
                        bResult = false;
                        errMsg = getString(R.string.error_not_input, getString(R.string.password));
                        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.password))); }
                    } else if(inputId.compareTo(currentAccount.getLoginId())!=0) {
                        bResult = false;
                        errMsg = getString(R.string.error_authentication);
                        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_authentication)); }
                    } else if(inputBoxId.compareTo(currentAccount.getBoxId())!=0) {
                        bResult = false;
                        errMsg = getString(R.string.error_authentication);
                        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_authentication)); }
                    }
                    if(bResult) {
                        // unpairCurrent shows the progress display before dismiss runs, so
                        // clearing the busy flag does not hide the running request.
                        unpairCurrent();
                        dialog.dismiss();
                    } else {
                        showSimpleMessage(errMsg);
                    }
                }
            };
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unpairCurrent();
                    dialog.dismiss();
                }
            };
        }
        return  listener;
    }

    /**
     * Shows progress and asks SmartLinkApi for the terminals of the appliance selected in
     * AppModel, with the fixed "house" argument; the answer comes back through onSuccess or
     * onError.
     */
    private void loadUser() {
        AppModel	model = AppModel.getInstance();
        ApplianceInfo	appliance = model.getSelectedAppliance();
        // show the progress
        showProgress(getString(R.string.progress_getuser));
        // start the backgroundtask
        model.getSmartLinkApi().fetchTerminalInfo(appliance.serialNumber, model.getAppSecret(), "house", this);
    }

    /**
     * Starts the chain with the terminal at doneCount, which is 0 on a fresh start and the saved
     * count after recreation; !isGlobal is passed as the third argument.
     */
    private void unpairCurrent() {
        // ペアリング解除を行う
        showProgress(getString(R.string.progress_unpair));  // プログレスバーを表示
        AppModel model = AppModel.getInstance();
        ApplianceInfo appliance = model.getSelectedAppliance();
        BoxId serialNo = appliance.serialNumber;
        TerminalInfo terminal = checkedList.get(doneCount);
        String terminalAppId = terminal.getTerminalAppId();
        model.getSmartLinkApi().requestUnpairing(serialNo, terminalAppId, !isGlobal, model.getAppSecret(), this);
    }

    /**
     * Dispatches on the request path; each branch either sends the next request or posts its UI
     * work through handler.
     */
    @Override
    public void onSuccess(final String path, JSONObject result) {
        if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), "onComplete"); }
        // One unpairing succeeded, so the terminal at doneCount is the one just unlinked.
        if(path.compareTo("setting/pairing/")==0) {
            String deletedName = checkedList.get(doneCount).getName();
            String nickname = AppModel.getInstance().getCurrentAccount().getNickname();
            // When the unlinked terminal's name equals the current account's nickname, the
            // geofence notification setting for this appliance's product code is removed as well.
            if(nickname!= null && nickname.equals(deletedName)){
                int productCode = AppModel.getInstance().getSelectedAppliance().productCode;
                GeofenceManager.getInstance(this).removeNotifSetting(productCode);
            }
            // Example: with three ticked terminals checkedCount is 3; successes move doneCount to
            // 1 and then 2, each sending the next request, and the third makes it 3, ending the
            // chain.
            doneCount++;
            if(checkedCount > doneCount) {
                AppModel	model = AppModel.getInstance();
                ApplianceInfo	appliance = model.getSelectedAppliance();
                BoxId		serialNo = appliance.serialNumber;
                TerminalInfo	terminal = checkedList.get(doneCount);
                String		terminalAppId = terminal.getTerminalAppId();
                model.getSmartLinkApi().requestUnpairing(serialNo, terminalAppId, !isGlobal, model.getAppSecret(), this);
            } else {
                // すべて完了したのでターミナル一覧から削除する
                terminals.removeAll(checkedList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no terminals left the cooperations are requested next, and the
                        // progress display stays open until that flow ends.
                        if(terminals.size() == 0){
                            AppModel	model = AppModel.getInstance();
                            model.getApplianceApi().requestCooperations(model.getCurrentAccount().getTerminalAppId(), activity);
                        }else {
                            // 完了のメッセージを表示しおわったら「家電一覧」に戻る
                            dismissProgress();
                            showCompleteMessage();
                        }
                    }
                });
            }
        }
        else if(path.compareTo("setting/terminal_GET") == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            // Progress is dismissed first, then the parsed list replaces terminals and is drawn; a
            // parse failure shows the system error, which leads to the appliance list.
            try {
                terminals = SmartLinkApi.parseTerminalList(result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayTerminals(terminals);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSystemError();
                    }
                });
            }

        }else if(path.compareTo("cooperations_get") == 0){
            // Kept for findCooperationId, which runs inside the posted Runnable.
            cooperations = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the stored appliance id for this product code; a cooperation id of 0
                    // means none was found, so the flow ends without a delete request.
                    int appliance_id = PreferenceStore.getApplianceId(activity, appliance.productCode);
                    int cooperation_id = findCooperationId(appliance_id);
                    if(cooperation_id != 0){
                        AppModel	model = AppModel.getInstance();
                        model.getApplianceApi().deleteCooperation(model.getCurrentAccount().getTerminalAppId(),String.valueOf(cooperation_id), activity);
                    }
                    else{
                        dismissProgress();
                        showCompleteMessage();
                    }
                }
            });

        }else if(path.compareTo("cooperations_delete")== 0){
            // The cooperation delete ends the flow whatever its response body holds.
            if(DebugLog.traceEnabled) { DebugLog.logDebug(getClass(), "家電連携削除結果"); }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    showCompleteMessage();
                }
            });
        }
    }

    /**
     * Returns the "cooperation_id" of the first entry whose "appliances" list has at least two ids
     * and contains appliance_id; 0 when the array is empty, nothing matches or a JSON access
     * fails. Example: [{cooperation_id:5, appliances:[3,7]}] with 7 gives 5, while an entry with
     * only [7] is skipped.
     */
    private int findCooperationId(int appliance_id){
        int ret = 0;
        try{
            JSONArray cooperations_jsons = (JSONArray)cooperations.get("cooperations");
            if(cooperations_jsons.length() == 0){
                return ret;
            }
            for(int i=0; i<cooperations_jsons.length(); i++){
                JSONObject json = (JSONObject) cooperations_jsons.get(i);
                JSONArray appliances = (JSONArray)json.get("appliances");
                if(appliances.length() >= 2){
                    for(int j=0;j<appliances.length(); j++){
                        int appliance = (int)appliances.get(j);
                        if(appliance == appliance_id){
                            ret = json.getInt("cooperation_id");
                            return ret;
                        }
                    }
                }
            }
        }catch (JSONException e){
            //do nothing
        }
        return ret;
    }

    @Override
    public void onError(final String path, final int errcode, final String errmsg) {
        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), String.format("【ERROR】 %d:%s", errcode, errmsg)); }
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showError(path, errcode, errmsg);
            }
        });
    }

    /**
     * Once the user closes the message, navigates to the default appliance list.
     */
    private void showSystemError() {
        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), "Fatal Error!!"); }
        String message = getString(R.string.error_system);
        if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_system)); }
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(int result) {
                // 家電一覧・標準に戻る
                ActivityNavigator nav = ActivityNavigator.getInstance();
                nav.toApplianceListDefault(asBaseDialogActivity());
            }
        });
    }


    /**
     * Lists all ticked names in full, joined by the separator, with the selected appliance's name;
     * closing the message leaves through finishAfterDelete.
     */
    private void showCompleteMessage() {

        String strNickName = "";
        for(int i=0; i<checkedList.size(); i++) {
            if(i != 0) {
                strNickName = strNickName + getString(R.string.separator);
            }
            strNickName = strNickName + checkedList.get(i).getName();
        }

        String message = getString(R.string.complete_delete_member, AppModel.getInstance().getSelectedAppliance().applianceName, strNickName);
        showMessage(message, new MessageListener() {
            @Override
            public void onResult(int result) {
                finishAfterDelete();
            }
        });
    }

    /**
     * Navigates to the default appliance list and then finishes this activity.
     */
    protected void finishAfterDelete() {
        // 「家電一覧・標準」に戻る
        ActivityNavigator nav = ActivityNavigator.getInstance();
        nav.toApplianceListDefault(asBaseDialogActivity());
        finish();
    }

    /**
     * An errcode other than -1 only singles out ERROR_NOT_FOUND; -1 makes errmsg be matched
     * against the network, timeout and re-login codes, with the system error for anything else.
     */
    protected void showError(final String path, int errcode, String errmsg) {
        String message;

        if(errcode != -1) {
            if(errmsg.equals(ResultCodes.ERROR_NOT_FOUND)) {
                // No Corresponding Data
                message = getString(R.string.error_not_found);
                if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_not_found) + "  getErrorCode:" + errcode);}
            } else {
                message = getString(R.string.error_system);
                if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_system) + "  getErrorCode:" + errcode);}
            }
        } else {
            if(errmsg.equals(ResultCodes.ERROR_NETWORK)) {
                // Cloud Error
                message = getString(R.string.error_cloud);
                if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_cloud)); }
            } else if(errmsg.equals(ResultCodes.ERROR_TIMEOUT)) {
                // Time Out
                message = getString(R.string.error_timeout);
                if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_timeout)); }
            } else if(errmsg.equals(ResultCodes.ERROR_RELOGIN)) {
                // Auth Token Error(re-login required)
                message = getString(R.string.error_relogin);
                if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_relogin)); }
                // The inherited isInitialized flag marks the re-login case for the listener below,
                // which resets it and opens the appliance list in mode setup.
                isInitialized = true;
            } else {
                message = getString(R.string.error_system);
                if(DebugLog.warnEnabled) { DebugLog.logError(getClass(), getString(R.string.error_system)); }
            }
        }

        showMessage(message, new MessageListener() {
            @Override
            public void onResult(int result) {
                if(isInitialized) {
                    isInitialized = false;
                    // 家電一覧・モードセットアップに戻る
                    ActivityNavigator nav = ActivityNavigator.getInstance();
                    nav.toApplianceListMode(asBaseDialogActivity());
                } else {
                    if(path == "setting/terminal_GET") {
                        // 端末一覧の取得 に失敗した場合は、家電一覧を表示せずに終了
                        UnpairingActivity activity = UnpairingActivity.this;
                        activity.finish();
                    } else {
                        // The other cases
                        finishAfterDelete();
                    }
                }
            }
        });
    }
}
