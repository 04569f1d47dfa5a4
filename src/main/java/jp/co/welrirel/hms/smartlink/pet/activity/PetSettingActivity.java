/*
 * Screen for registering a new pet for an appliance, or editing or deleting an existing one. The
 * pet and appliance arrive as intent extras built by createIntent, or from the saved-instance
 * bundle after recreation. Form input is checked, copied into the Pet, and sent through
 * ApplianceApi with this activity as the callback. Replies come back through onSuccess and
 * onError, which post to mainHandler to close the progress dialog and then either finish or show
 * an error message chosen by command name. A busy flag is set before each request, and isNew
 * decides which buttons and menu are shown.
 */
package jp.co.welrirel.hms.smartlink.pet.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import jp.co.welrirel.hms.smartlink.ApplianceApi;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.TextValidator;
import jp.co.welrirel.hms.smartlink.activity.BaseDialogActivity;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.pet.Pet;

import org.json.JSONObject;

public class PetSettingActivity extends BaseDialogActivity implements ApplianceApi.ResponseCallback {
	/**
	 * Intent action that createIntent sets; it is built from AppModel.PACKAGE_NAME.
	 */
	public static final String ACTION_PET_SETTING = AppModel.PACKAGE_NAME + ".PET_SETTING";
	/**
	 * Set to this in onCreate; dialogs and toasts use it, and deletePet passes it as the API
	 * callback.
	 */
	PetSettingActivity      context;

	private Pet       pet;
	private ApplianceInfo appliance;
	/**
	 * True when no pet was supplied (a new registration) or when the saved state recorded it. It
	 * controls which buttons are visible and whether the delete menu is inflated.
	 */
	private boolean   isNew;
	/**
	 * Created in onCreate with the no-argument constructor, so it is bound to the thread running
	 * onCreate; API callbacks post view work through it.
	 */
	private android.os.Handler mainHandler = null;

    /**
     * Fills the caller's intent in place and returns it. The extra keys must match what onCreate
     * reads, and a null pet makes onCreate open in new-registration mode.
     */
    public static Intent createIntent(Intent base, ApplianceInfo _appliance, Pet pet){
    	base.setAction(ACTION_PET_SETTING);
    	base.putExtra("pet_setting", pet);
    	base.putExtra("appliance", _appliance);
    	return base;
    }

    /**
     * Sends a delete request for the current pet unless a request is already in flight. The reply
     * is handled by onSuccess or onError.
     */
    private void deletePet() {
		if (isBusy()) {
			return;
		}
		setBusy(true);

		// The id sent to the API is looked up in preferences by the appliance's product code, not
		// taken from the ApplianceInfo itself.
		int applianceId = PreferenceStore.getApplianceId(this, appliance.productCode);

		AppModel appModel   = AppModel.getInstance();
		// The pet's age value is sent as a string next to the account and appliance ids.
		appModel.getApplianceApi().requestDeletePet(appModel.getCurrentAccount().getAccountId(),
				String.valueOf(applianceId), String.valueOf(pet.getAge()), context);

		showProgress(getString(R.string.progress_command_device));
    }

    /**
     * Asks before leaving the screen. OK finishes without sending anything; Cancel closes the
     * dialog and leaves the form as it was.
     */
    private void showCancelConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setMessage(getString(R.string.confirm_return_pet));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
				}
				);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
				}
				);
		AlertDialog dialog = builder.create();
		dialog.show();
    }

	/**
	 * Validates the form and sends a register request. Order of checks: the name must be
	 * non-empty, then the name must contain no forbidden characters, then the variety must contain
	 * no forbidden characters. Each failure shows a message and returns before any request is
	 * made.
	 */
	private void registerPet() {
		if (isBusy()) {
			return;
		}
		setBusy(true);
		EditText edtPetName = (EditText)findViewById(R.id.edtPetName);
		if (edtPetName.getText().toString().isEmpty() == true) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_not_input, getString(R.string.pet_setting_name)));
			if (DebugLog.errorEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.pet_setting_name)));
			}
			return;
		}
		if (TextValidator.containsForbiddenChar(edtPetName.getText().toString())) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_input_format));
			if (DebugLog.errorEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_input_format));
			}
			return;
		}
		// The name is copied into the pet only after both name checks pass.
		pet.setName(edtPetName.getText().toString());

		EditText edtPetVariety = (EditText)findViewById(R.id.edtPetVariety);
		if (TextValidator.containsForbiddenChar(edtPetVariety.getText().toString())) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_input_format));
			if (DebugLog.errorEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_input_format));
			}
			return;
		}
		// An empty variety field does not overwrite the pet, so any variety it already had is
		// kept.
		if (edtPetVariety.getText().toString().isEmpty() == false) {
			pet.setVariety(edtPetVariety.getText().toString());
		}

		AppModel appModel   = AppModel.getInstance();
		int applianceId = PreferenceStore.getApplianceId(this, appliance.productCode);

		// Sex and kind are not read here; the spinner listeners in onCreate have already written
		// them into the pet, so toJson includes them.
		appModel.getApplianceApi().requestRegisterPet(appModel.getCurrentAccount().getAccountId(),
				String.valueOf(applianceId), pet.toJson(), this);

		showProgress(getString(R.string.progress_command_device));
	}

	/**
	 * Same validation and copying as registerPet, but sends an update request instead.
	 */
	private void updatePet() {
		if (isBusy()) {
			return;
		}
		setBusy(true);

		EditText edtPetName = (EditText)findViewById(R.id.edtPetName);
		if (edtPetName.getText().toString().isEmpty() == true) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_not_input, getString(R.string.pet_setting_name)));
			if (DebugLog.errorEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_not_input, getString(R.string.pet_setting_name)));
			}
			return;
		}
		if (TextValidator.containsForbiddenChar(edtPetName.getText().toString())) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_input_format));
			if (DebugLog.errorEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_input_format));
			}
			return;
		}
		pet.setName(edtPetName.getText().toString());

		EditText edtPetVariety = (EditText)findViewById(R.id.edtPetVariety);
		if (TextValidator.containsForbiddenChar(edtPetVariety.getText().toString())) {
			asBaseDialogActivity();
			showSimpleMessage(getString(R.string.error_input_format));
			if (DebugLog.errorEnabled) {
				DebugLog.logError(getClass(), getString(R.string.error_input_format));
			}
			return;
		}
		if (edtPetVariety.getText().toString().isEmpty() == false) {
			pet.setVariety(edtPetVariety.getText().toString());
		}

		AppModel appModel   = AppModel.getInstance();
		int applianceId = PreferenceStore.getApplianceId(this, appliance.productCode);

		// Unlike registration, the update request also carries the pet's age value as a string
		// next to the JSON.
		appModel.getApplianceApi().requestUpdatePet(appModel.getCurrentAccount().getAccountId(),
				String.valueOf(applianceId), String.valueOf(pet.getAge()), pet.toJson(), this);

		showProgress(getString(R.string.progress_command_device));
	}

	@Override
	public void onError(final String command, final int errorCode, final String errorMessage) {
		if (DebugLog.errorEnabled) { DebugLog.logError(getClass(), String.format("%d:%s", errorCode, errorMessage)); }
		if (command.compareTo("pet_info") == 0) {
		}
		else if (command.compareTo("pet_info_update") == 0) {
		}
		else if (command.compareTo("pet_info_delete") == 0) {
		}

		mainHandler.post(
				new Runnable(){
					@Override
					public void run(){
						handleError(command,errorCode, errorMessage);
					}
				}
				);

	}

	@Override
	public void onSuccess(final String command, final JSONObject response) {
		if (DebugLog.debugEnabled) { DebugLog.logDebug(getClass(), String.format("OnComplete")); }

		if (command.compareTo("pet_info") == 0) {
			// ペットの登録完了
			mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							dismissProgress();
							android.widget.Toast.makeText(context, getString(R.string.complete_pet_register), android.widget.Toast.LENGTH_SHORT).show();

							// The same result code is set for register, update and delete, so a
							// caller cannot tell them apart by the code alone.
							setResult(RESULT_CANCELED);
							finish();
						}
					}
					);
		}
		else if (command.compareTo("pet_info_update") == 0) {
			// ペットの更新完了
			mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							dismissProgress();
							android.widget.Toast.makeText(context, getString(R.string.complete_pet_update), android.widget.Toast.LENGTH_SHORT).show();

							setResult(RESULT_CANCELED);
							finish();
						}
					}
					);
		}
		else if (command.compareTo("pet_info_delete") == 0) {
			// ペットの削除完了
			mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							dismissProgress();
							android.widget.Toast.makeText(context, getString(R.string.complete_pet_delete), android.widget.Toast.LENGTH_SHORT).show();

							setResult(RESULT_CANCELED);
							finish();
						}
					}
					);
		}
	}

	/**
	 * Runs when the user answers the error message; it does nothing here, and because it is
	 * protected a subclass can override it.
	 */
	protected void onErrorConfirmed() {
	}

	/**
	 * Picks the error text from the command name ("pet_info", "pet_info_update" or
	 * "pet_info_delete"), shows it with a listener that calls onErrorConfirmed, then closes the
	 * progress dialog.
	 */
	protected void handleError(String command, int status, String message) {
		String msg = "";
		if(command.compareTo("pet_info") == 0) {
			msg = getString(R.string.error_pet_register);
			if(DebugLog.errorEnabled) DebugLog.logError(getClass(), getString(R.string.error_pet_register));
		} else if(command.compareTo("pet_info_update") == 0) {
			msg = getString(R.string.error_pet_update);
			if(DebugLog.errorEnabled) DebugLog.logError(getClass(), getString(R.string.error_pet_update));
		} else if(command.compareTo("pet_info_delete") == 0) {
			msg = getString(R.string.error_pet_delete);
			if(DebugLog.errorEnabled) DebugLog.logError(getClass(), getString(R.string.error_pet_delete));
		}

		showMessage(
				msg,
				new BaseDialogActivity.MessageListener() {
					@Override
					public void onResult(int which) {
						onErrorConfirmed();
					}
				});

		dismissProgress();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(DebugLog.debugEnabled) { DebugLog.logDebug(getClass(), ">> onCreate <<"); }
		// When redirecting to the splash screen, nothing below runs, so the fields stay unset.
		if(isRedirectingToSplash()) return;

		this.context = this;
		mainHandler = new android.os.Handler();

		setContentView(R.layout.pet_setting);

		Intent intent = getIntent();
		// On recreation the saved bundle takes priority over the intent extras.
		if (savedInstanceState != null) {
			pet = (Pet) savedInstanceState.getParcelable("PETSETTING");
			appliance = savedInstanceState.getParcelable("APPLIANCE");
		} else {
			pet = (Pet)intent.getParcelableExtra("pet_setting");
			appliance = intent.getParcelableExtra("appliance");
		}

		// ツールバーを追加
		Toolbar toolbar = findViewById(R.id.app_bar);
		this.setSupportActionBar(toolbar);
		if (this.getSupportActionBar() != null) {
			// 戻るボタンの追加
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// ペット情報登録か、編集かどうか
		isNew = savedInstanceState != null && savedInstanceState.getBoolean("ISNEW", false);
		if (pet == null) {
			isNew = true;
			pet = new Pet();
		}

		TextView textView = (TextView)findViewById(R.id.applianceName);
		// Requires appliance to be present, either from the intent extra or from the saved bundle.
		textView.setText(appliance.applianceName);

		final EditText edtPetName = (EditText)findViewById(R.id.edtPetName);
		Spinner sexSpinner = (Spinner)findViewById(R.id.petSettingSexSpinner);
		Spinner kindSpinner = (Spinner)findViewById(R.id.petSettingKindSpinner);
		final EditText edtPetVariety = (EditText)findViewById(R.id.edtPetVariety);

		// The spinners are set from the pet before their listeners are attached; for a new pet the
		// text fields keep the layout's initial contents.
		sexSpinner.setSelection(pet.getSexIndex());
		kindSpinner.setSelection(pet.getKindIndex());
		if (!isNew) {
			// 編集
			edtPetName.setText(pet.getName());
			edtPetVariety.setText(pet.getVariety());
		}

		sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the selected position, stored directly as the pet's sex index.
				pet.setSexIndex(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				pet.setKindIndex(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button btnPetRegister = (Button)findViewById(R.id.btn_pet_register);
		btnPetRegister.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerPet();
			}
		});
		Button btnPetCancel = (Button)findViewById(R.id.btn_pet_cancel);
		btnPetCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Cancel button finishes right away, without the confirmation that the back
				// key and the up arrow show.
				finish();
			}
		});
		Button btnPetSave = (Button)findViewById(R.id.btn_pet_save);
		btnPetSave.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePet();
			}
		});

		// New mode shows only Register; edit mode shows Cancel and Save, and the delete action
		// comes from the options menu.
		if (isNew) {
			// 新規登録、登録ボタン表示
			btnPetRegister.setVisibility(View.VISIBLE);
			btnPetCancel.setVisibility(View.GONE);
			btnPetSave.setVisibility(View.GONE);
		} else {
			// 編集、保存ボタン表示(削除ボタン含む)
			btnPetRegister.setVisibility(View.GONE);
			btnPetCancel.setVisibility(View.VISIBLE);
			btnPetSave.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The delete menu is inflated only in edit mode; returning true either way keeps the
		// options menu enabled.
		if (isNew == false) {
			getMenuInflater().inflate(R.menu.menu_pet_setting, menu);
			return true;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so that leaving always goes through the confirmation dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelConfirmDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				showCancelConfirmDialog();
				return true;
			// Delete needs a second confirmation; only OK calls deletePet.
			case R.id.menu_delete_pet_setting: {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.confirm_delete_pet));
				builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deletePet();
							}
					}
					);
				builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
					}
					);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if(isRedirectingToSplash()) return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle b){
		if(DebugLog.debugEnabled) { DebugLog.logDebug(getClass(), ">> onRestoreInstanceState <<"); }

		super.onRestoreInstanceState(b);

		this.pet = (Pet)b.getParcelable("PETSETTING");
		this.appliance = b.getParcelable("APPLIANCE");
	}

	@Override
	protected void onSaveInstanceState(Bundle b){
		if(DebugLog.debugEnabled) { DebugLog.logDebug(getClass(), ">> onSaveInstanceState <<"); }

		super.onSaveInstanceState(b);

		b.putParcelable("PETSETTING", this.pet);
		b.putParcelable("APPLIANCE", this.appliance);
		b.putBoolean("ISNEW", this.isNew);
	}
}
