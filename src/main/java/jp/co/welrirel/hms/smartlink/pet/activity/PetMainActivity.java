/*
 * Lists the pets registered for one appliance and opens pet setting screens for registering or
 * editing them. onResume calls fetchPetInfo, which shows progress and asks ApplianceApi for the
 * pet list. The API reports back through onSuccess or onError, and both post their UI work through
 * the handler. A successful "pet_info_get" refills the list that the adapter shares and toggles
 * between the list and the empty text. It also hides the register menu item once there are 10
 * pets. In the pairing flow, a next button and error dismissal move on to notification settings.
 * Outside that flow, an error closes the screen. The pairing values live in static fields that are
 * saved and restored with the instance state.
 */
package jp.co.welrirel.hms.smartlink.pet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.ResultCodes;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.devicestatus.DeviceStatus;
import jp.co.welrirel.hms.smartlink.pet.Pet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetMainActivity extends BaseDialogActivity implements ApplianceApi.ResponseCallback {
    static private final String TAG = AppModel.PACKAGE_NAME + ".PET_MAIN";

    /**
     * Holds the same instance as this, so anonymous listeners and showError can reach the
     * activity.
     */
    private PetMainActivity self;
    private ListView listView;
    private PetListAdapter adapter;
    /**
     * The adapter holds this same list instance, so clearing and adding here followed by
     * notifyDataSetChanged is enough to refresh the view.
     */
    private ArrayList<Pet> pets;
    private TextView emptyText;

    private ApplianceInfo appliance;
    /**
     * Stays null until onCreateOptionsMenu runs, so onSuccess checks it before toggling the
     * register item.
     */
    private Menu menu;
    /**
     * These static fields are shared by every instance of the activity. They are written in
     * onCreate and onRestoreInstanceState and read by the navigation to notification settings.
     */
    private static boolean pairingDisplay;
    private static int storeCodeArea;
    private static boolean mihariAvailable;
    private static int propertyMapArea;

    /**
     * Created in onCreate on the main thread. Callbacks post their view changes through it.
     */
    private Handler handler = null;

    private void openRegister() {
        ActivityNavigator an = ActivityNavigator.getInstance();
        // Passing a null pet opens the setting screen for a new registration.
        an.toPetSetting(this, this.appliance, null);
    }

    private void openPetDetail(int index) {
        ActivityNavigator an = ActivityNavigator.getInstance();
        // The index is the clicked list position, which maps directly into pets.
        Pet pet = adapter.getItem(index);
        an.toPetSetting(this, this.appliance, pet);
    }

    @Override
    public void onError(String action, final int code, final String p) {
        if (DebugLog.warnEnabled)
            DebugLog.logError(this.getClass(), String.format("%d:%s", code, p));
        // View work, including the error dialog, runs through the main-thread handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                PetMainActivity.this.showError(action, code, p);
            }
        });
    }

    @Override
    public void onSuccess(final String action, JSONObject json) {

        if (DebugLog.traceEnabled)
            DebugLog.logDebug(this.getClass(), String.format("OnComplete"));
        try {
            // Only the pet_info_get action is handled, and responses for any other action are
            // ignored.
            if (action.compareTo("pet_info_get") == 0) {
                // Progress is dismissed before parsing. If a JSON error follows, showError
                // dismisses it again.
                dismissProgress();
                JSONArray rep = json.getJSONArray("pet_info");

                pets.clear();
                if (rep.length() > 0) {
                    for (int i = 0; i < rep.length(); i++) {
                        JSONObject obj = rep.getJSONObject(i);
                        final Pet newPet = new Pet();
                        // The pet_id string is parsed as an int and stored through setAge. A
                        // non-numeric id throws NumberFormatException, which the JSONException
                        // catch below does not cover.
                        newPet.setAge(Integer.parseInt(obj.getString("pet_id")));
                        newPet.setName(obj.getString("name"));
                        newPet.setKind(obj.getString("kind"));
                        newPet.setVariety(obj.getString("variety"));
                        newPet.setSex(obj.getString("sex"));
                        pets.add(newPet);
                        // One Runnable is posted per pet and each applies the same view state. The
                        // last one leaves the menu matching the final count, with registration
                        // hidden at 10 or more pets.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PetMainActivity.this.emptyText.setVisibility(View.GONE);
                                PetMainActivity.this.listView.setVisibility(View.VISIBLE);
                                PetMainActivity.this.listView.setClickable(true);
                                PetMainActivity.this.adapter.notifyDataSetChanged();
                                if (PetMainActivity.this.menu != null) {
                                    if (PetMainActivity.this.pets.size() >= 10) {
                                        PetMainActivity.this.menu.findItem(R.id.menu_pet_register).setVisible(false);
                                    } else {
                                        PetMainActivity.this.menu.findItem(R.id.menu_pet_register).setVisible(true);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no pets, the empty text is picked from four strings by the
                            // appliance status flag and by whether this is the pairing flow.
                            DeviceStatus status = DeviceStatus.parse(PetMainActivity.this.appliance.getRawData());
                            if (status.isFlagR()) {
                                if ( PetMainActivity.pairingDisplay )
                                    PetMainActivity.this.emptyText.setText(R.string.pet_setting_description_ki_j_init);
                                else
                                    PetMainActivity.this.emptyText.setText(R.string.pet_setting_description_ki_j);
                            } else {
                                if ( PetMainActivity.pairingDisplay )
                                    PetMainActivity.this.emptyText.setText(R.string.pet_setting_description_ki_h_init);
                                else
                                    PetMainActivity.this.emptyText.setText(R.string.pet_setting_description_ki_h);
                            }
                            PetMainActivity.this.emptyText.setVisibility(View.VISIBLE);
                            PetMainActivity.this.listView.setVisibility(View.GONE);
                            PetMainActivity.this.listView.setClickable(false);
                            PetMainActivity.this.adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A malformed response is reported with code -1 and ResultCodes.ERROR_GENERAL.
                    PetMainActivity.this.showError(action, -1, ResultCodes.ERROR_GENERAL);
                }
            });
        }
    }

    public void fetchPetInfo() {
        this.showProgress(this.getString(R.string.progress_get_notify_setting));
        AppModel am = AppModel.getInstance();
        // The appliance id sent to the API comes from PreferenceStore keyed by product code, not
        // from the appliance object.
        int applianceId = PreferenceStore.getApplianceId(this, appliance.productCode);
        am.getApplianceApi().getPetInfo(am.getCurrentAccount().getAccountId(), String.valueOf(applianceId), this);
    }

    protected void goToNext() {
        // In the pairing flow, the stored area values are forwarded to notification settings.
        // Otherwise the screen just closes.
        if (PetMainActivity.pairingDisplay) {
            ActivityNavigator an = ActivityNavigator.getInstance();
            an.toNotificationSetting(self, appliance, storeCodeArea, mihariAvailable, propertyMapArea, true);
        } else {
            finish();
        }
    }

    protected void showError(final String action, final int code, final String p) {
        // The message depends only on whether this is the pairing flow. Dismissing the dialog
        // always calls goToNext.
        String format = "";
        if (PetMainActivity.pairingDisplay)
            format = this.getString(R.string.error_pet_message_get_pairing);
        else
            format = this.getString(R.string.error_pet_message_get);
        if (DebugLog.warnEnabled) {
            DebugLog.logError(this.getClass(), this.getString(R.string.error_pet_message_get));
        }
        self.showMessage(format, new MessageListener() {

            @Override
            public void onResult(int which) {
                PetMainActivity.this.goToNext();
            }
        });
        self.dismissProgress();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityNavigator an = ActivityNavigator.getInstance();
        // Returns to the default appliance list instead of just finishing this screen.
        an.toApplianceListDefault(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While redirecting to the splash screen, setup stops here and the views, list and handler
        // stay unset.
        if (this.isRedirectingToSplash())
            return;
        self = this;
        handler = new Handler();
        setContentView(R.layout.activity_pet_main);

        Intent intent = getIntent();
        // Saved state takes priority over the launching intent. The two sources use different key
        // names for the same values.
        if (savedInstanceState != null) {
            this.appliance = savedInstanceState.getParcelable("APPLIANCE");
            PetMainActivity.pairingDisplay = savedInstanceState.getBoolean("PAIRING_DISPLAY");
            PetMainActivity.storeCodeArea = savedInstanceState.getInt("STORE_CODE_AREA");
            PetMainActivity.mihariAvailable = savedInstanceState.getBoolean("MIHARI_AREA");

            PetMainActivity.propertyMapArea = savedInstanceState.getInt("PROPERTY_MAP_AREA");
        } else {
            this.appliance = intent.getParcelableExtra("appliance");
            PetMainActivity.pairingDisplay = intent.getBooleanExtra("pairing_display", false);
            PetMainActivity.storeCodeArea = intent.getIntExtra("store_code", 0);
            PetMainActivity.mihariAvailable = intent.getBooleanExtra("mihari_available", false);

            // Without an extra, the property map defaults to -1 while the store code defaults to
            // 0.
            PetMainActivity.propertyMapArea = intent.getIntExtra("property_map", -1);
        }

        // ツールバーを設定
        Toolbar toolBar = findViewById(R.id.app_bar);
        setSupportActionBar(toolBar);

        // The up arrow is shown only outside the pairing flow, where leaving the screen is
        // allowed.
        if (!PetMainActivity.pairingDisplay) {
            // 戻るボタンを表示
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
 
        ((TextView)this.findViewById(R.id.applianceName)).setText(this.appliance.applianceName);
        this.emptyText = this.findViewById(R.id.pet_item_none);
        this.listView = this.findViewById(R.id.pet_list_view);
        this.pets = new ArrayList<Pet>();
        // The adapter is built on the same list that onSuccess refills.
        this.adapter = new PetListAdapter(this.pets, this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetMainActivity.this.openPetDetail(position);
            }
        });

        // Only the pairing flow shows the next button, which continues to notification settings
        // with the stored values.
        if (PetMainActivity.pairingDisplay) {
            LinearLayout nextArea = (LinearLayout) findViewById(R.id.nextBtnAreaFromManage);
            nextArea.setVisibility(View.VISIBLE);
            Button nextBtn = (Button) findViewById(R.id.btnNext);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppModel am = AppModel.getInstance();
                    am.getSelectedAppliance();
                    ActivityNavigator an = ActivityNavigator.getInstance();
                    an.toNotificationSetting(self, PetMainActivity.this.appliance, PetMainActivity.storeCodeArea, PetMainActivity.mihariAvailable, PetMainActivity.propertyMapArea, true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so that onSuccess can update the register item after the list changes.
        // The same 10-pet limit applies here.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_pet_register, menu);
        if (this.pets.size() >= 10) {
            menu.findItem(R.id.menu_pet_register).setVisible(false);
        } else {
            menu.findItem(R.id.menu_pet_register).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ハードウェアの戻るキーでアクティビティを閉じる
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key finishes the screen and returns true, so the event is not passed to the
            // superclass.
            finish();
            return true;
        }

        // その他のキーはそのままイベント処理を続ける
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int sId = item.getItemId();
        switch (sId) {
            case android.R.id.home: {
                // The toolbar up arrow finishes this screen rather than navigating to the
                // appliance list.
                finish();
                return (true);
            }
            case R.id.menu_pet_register : {
                openRegister();
                return (true);
            }
        }
        //一致する項目がない場合
        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	if (DebugLog.traceEnabled)
			DebugLog.logDebug(this.getClass(), ">> onRestoreInstanceState <<");
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads the same keys that onCreate uses. This runs after onCreate and overwrites what
        // it set.
        this.appliance = savedInstanceState.getParcelable("APPLIANCE");
        PetMainActivity.pairingDisplay = savedInstanceState.getBoolean("PAIRING_DISPLAY");
        PetMainActivity.storeCodeArea = savedInstanceState.getInt("STORE_CODE_AREA");
        PetMainActivity.mihariAvailable = savedInstanceState.getBoolean("MIHARI_AREA");

        PetMainActivity.propertyMapArea = savedInstanceState.getInt("PROPERTY_MAP_AREA");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list after returning from the pet setting screen.
        this.fetchPetInfo();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	if (DebugLog.traceEnabled)
			DebugLog.logDebug(this.getClass(), ">> onSaveInstanceState <<");
        super.onSaveInstanceState(outState);
        // The static pairing values are written into the bundle so that onCreate or
        // onRestoreInstanceState can put them back after the process is recreated.
        outState.putParcelable("APPLIANCE", this.appliance);
        outState.putBoolean("PAIRING_DISPLAY", PetMainActivity.pairingDisplay);
        outState.putInt("STORE_CODE_AREA", PetMainActivity.storeCodeArea);
        outState.putBoolean("MIHARI_AREA", PetMainActivity.mihariAvailable);

        outState.putInt("PROPERTY_MAP_AREA", PetMainActivity.propertyMapArea);
    }

    /**
     * Reads from the activity's pet list and overrides getItem and getCount to use its own
     * reference to that list.
     */
    public class PetListAdapter extends ArrayAdapter<Pet> {

        ArrayList<Pet> pets;
        Context context;

        public PetListAdapter(ArrayList<Pet> pets, Context context) {
            super(context, R.layout.pet_setting_list_item, pets);
            this.pets = pets;
            this.context = context;
        }

        @Override
        public Pet getItem(int position) {
            return this.pets.get(position);
        }

        @Override
        public int getCount() {
            return this.pets.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the pet's created-at value as the row id.
            return pets.get(position).getCreatedAt();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DebugLog.logDebug(PetListAdapter.class, String.format("getView:" + position));
            View view = null;

            LayoutInflater inflater = LayoutInflater.from(context);

            // A recycled row is reused and every field is set again below, so no values from an
            // earlier row remain.
            if (convertView == null) {
                view = inflater.inflate(R.layout.pet_setting_list_item, parent, false);
            } else {
                view = convertView;
            }

            ((TextView)view.findViewById(R.id.list_item_name)).setText(this.pets.get(position).getName());
            // Only the exact string "male" shows the male label. Any other value, including an
            // empty one, shows the female label.
            if (this.pets.get(position).getSex().compareTo("male") == 0) {
                ((TextView)view.findViewById(R.id.list_item_sex)).setText(PetMainActivity.this.getString(R.string.pet_main_sex_male));
            } else {
                ((TextView)view.findViewById(R.id.list_item_sex)).setText(PetMainActivity.this.getString(R.string.pet_main_sex_female));
            }

            ((TextView)view.findViewById(R.id.list_item_variety)).setText(this.pets.get(position).getVariety());

            // A kind index of 0 shows the dog icon and any other index shows the cat icon.
            if (this.pets.get(position).getKindIndex() == 0) {
                ((ImageView)view.findViewById(R.id.list_item_dog)).setVisibility(View.VISIBLE);
                ((ImageView)view.findViewById(R.id.list_item_cat)).setVisibility(View.GONE);
            } else {
                ((ImageView)view.findViewById(R.id.list_item_dog)).setVisibility(View.GONE);
                ((ImageView)view.findViewById(R.id.list_item_cat)).setVisibility(View.VISIBLE);
            }

            return view;
        }

    }
}
