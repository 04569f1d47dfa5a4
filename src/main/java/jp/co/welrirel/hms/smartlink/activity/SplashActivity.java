/*
 * Shows a splash animation while two downloads run: the terms version check and the device spec
 * files. It then routes to login, the user-policy screen or the front page. stepDone records three
 * steps: the end animation finished, the terms version arrived, and the specs are done. Each step
 * posts proceedIfReady, which navigates only when all the steps it needs are true. The NA region
 * skips the terms check and needs only the animation and specs. Notification extras from the
 * launching intent pass unchanged to whichever screen comes next.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.DebugLog;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.SpecLoader;
import jp.co.welrirel.hms.smartlink.api.TermsVersionChecker;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.notification.NotificationButton;

public class SplashActivity extends BaseDialogActivity implements TermsVersionChecker.TermsCallback, SpecLoader.OnDownloadListener {
    private TermsVersionChecker downloader = null;
    View splashView;
    Animation endAnimation;
    /**
     * Each finished step sets its flag and posts proceedIfReady. Flag 0 is cleared when the end
     * animation starts, and flag 1 is cleared on each retry.
     */
    private boolean stepDone[] =  {false, false, false};    // 0=splash done, 1=version done, 2=spec done

    /**
     * Copied from the launch intent in onCreate and forwarded as they are to ActivityNavigator.
     * launchedFromNotif is cleared once a login route has consumed it.
     */
    private boolean launchedFromNotif = false;
    private int applianceIdFromNotif = 0;
    private String notifTargetActivity = "";
    protected NotificationButton.NotificationParams notificationParams;
    private int notifLog = 0;
    private String notifType = "";
    private String notifArea = "";


    /**
     * Starts the terms version fetch, whose reply comes to onTermsReady or onTermsError. A
     * progress dialog is shown only if the animation already ended, as happens on a retry from
     * dialog 201. stepDone[1] is cleared so that proceedIfReady waits for the new reply.
     */
    private void startSpecDownload() {

        if(stepDone[0] == true)
            showProgress(getString(R.string.progress_user_policy_version));

        stepDone[1] = false;
        downloader = new TermsVersionChecker();
        downloader.fetchVersion(this, this);
    }

    /**
     * Compares the major part of the stored terms version, the text before the first dot, with the
     * fetched major: stored "2.1" against server major 3 gives false. A version that cannot be
     * parsed also gives false. downloader must already hold a fetched version.
     */
    private boolean isVersionSupported() {
        int major = 0;
        String currentVersion = PreferenceStore.getVermsVersion(this);
        try {
            String[] splitStr = currentVersion.split("\\.");
            major = Integer.parseInt(splitStr[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return major >= downloader.getVersion().getMajor();
    }

    /**
     * Compares the app's version name with the stored one and, when they differ, stores the new
     * name and returns true.
     */
    private boolean hasVersionChanged() {
        String versionName = AppModel.getInstance().getAppVersionName();
        String currentVersionName = PreferenceStore.getCurrentVersionName(this);
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "versionName:" + versionName + ", currentVersionName:" + currentVersionName);
        }
        if (!versionName.equals(currentVersionName)) {
            PreferenceStore.setCurrentVersionName(this, versionName);
            return true;
        }
        return false;
    }

    /**
     * Route when SmartLink is off. With no agreement the code is 1. With an agreement but a stored
     * major below the server's, the agreement is cleared and the code is 2. Otherwise it is a
     * plain login carrying the notification extras. Every case passes an empty account id and
     * finishes.
     */
    private void navigateWithoutAccount(String version) {
        if (!PreferenceStore.isAgreement(this)) {
            ActivityNavigator.getInstance().toLoginWithNotification(this, 1,
                    launchedFromNotif, applianceIdFromNotif, notifTargetActivity, version, notificationParams, notifLog, notifType, notifArea, "");
        } else if (!isVersionSupported()) {
            PreferenceStore.setAgreement(this, false);
            ActivityNavigator.getInstance().toLoginWithNotification(this, 2,
                    launchedFromNotif, applianceIdFromNotif, notifTargetActivity, version, notificationParams, notifLog, notifType, notifArea, "");
        } else {
            ActivityNavigator.getInstance().toLoginFromNotification(this, launchedFromNotif,
                    applianceIdFromNotif, notifTargetActivity, version, notificationParams, notifLog, notifType, notifArea, "");
            launchedFromNotif = false;
        }
        finish();
    }

    /**
     * Route when SmartLink is on. A missing or outdated agreement goes to the user-policy screen.
     * Otherwise a non-empty account that isAccountComplete accepts goes to login with its id, and
     * any other account goes to the user-policy screen. proceedIfReady finishes afterwards.
     */
    private void navigateWithAccount(String version) {
        if (!PreferenceStore.isAgreement(this)) {
            navigateToUpdate();
        } else if (!isVersionSupported()) {
            PreferenceStore.setAgreement(this, false);
            navigateToUpdate();
        } else {
            String accountId = AppModel.getInstance().getLoginIdPref();
            if (!TextUtils.isEmpty(accountId) && AppModel.getInstance().isAccountComplete(accountId)) {
                ActivityNavigator.getInstance().toLoginFromNotification(this, launchedFromNotif,
                        applianceIdFromNotif, notifTargetActivity, version, notificationParams, notifLog, notifType, notifArea, accountId);
            } else {
                navigateToUpdate();
            }
            launchedFromNotif = false;
        }
    }

    /**
     * NA route. It passes a null version because no terms version is fetched in that region.
     */
    private void navigateAfterLogin() {
        String accountId = AppModel.getInstance().getLoginIdPref();
        if (AppModel.getInstance().isAccountComplete(accountId)) {
            ActivityNavigator.getInstance().toLoginFromNotification(this, launchedFromNotif,
                    applianceIdFromNotif, notifTargetActivity, null, notificationParams, notifLog, notifType, notifArea, accountId);
        }else {
            ActivityNavigator.getInstance().toFrontPage(this);
        }
        launchedFromNotif = false;
    }

    /**
     * In the NA region, stepDone[1] stays false because onCreate never starts the terms fetch, so
     * only the first block can navigate.
     */
    private void proceedIfReady() {
        if(AppUtils.isNaRegion()) {
            if (!stepDone[0] || !stepDone[2])
                return;
            navigateAfterLogin();
            finish();
        }
        if (stepDone[0] && stepDone[1] && stepDone[2]) {
            hasVersionChanged();

            // Clears the agreement when SmartLink is off; navigateWithoutAccount then takes its
            // no-agreement branch.
            if (!isSmartLinkEnabled) {
                PreferenceStore.setAgreement(this, false);
            }

            final String serverVersion = downloader.getVersion().getVersionString();

            if (!isSmartLinkEnabled) {
                navigateWithoutAccount(serverVersion);
            } else {
                navigateWithAccount(serverVersion);
            }
            finish();
        }
    }


    /**
     * Opens the user-policy screen with mode 0 and the server's terms version.
     */
    private void navigateToUpdate() {
        ActivityNavigator.getInstance().toUserPolicy(this, 0, downloader.getVersion().getVersionString());
    }

    /**
     * Shows the timeout dialog through a Handler post instead of inside the callback. Its retry
     * button calls startSpecDownload again.
     */
    @Override
    public void onTermsError(String result) {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "onErrorDownload");
        }

        new Handler().post(new Runnable() {
            public void run() {
                showDialog(201);
            }
        });
    }

    /**
     * Closes the progress dialog that a retry opened, marks step 1 done and posts proceedIfReady.
     */
    @Override
    public void onTermsReady() {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "onCompleteDownload");
        }

        // Close the progress dialog
        if (isAlertShowing()) {
            dismissProgress();
        }

        stepDone[1] = true;
        new Handler().post(new Runnable() {
            public void run() {
                proceedIfReady();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setSingleMode runs before any other setup in this screen.
        AppModel.getInstance().setSingleMode();

        setContentView(R.layout.splash);

        splashView = findViewById(R.id.splash_window);
        splashView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_animation_start));
        endAnimation =  AnimationUtils.loadAnimation(this, R.anim.splash_animation_end);

        // Missing extras default to false, 0 or an empty target class. The type and area extras
        // may be null.
        Intent intent = getIntent();
        if(intent != null) {
            launchedFromNotif = intent.getBooleanExtra("extra_launch_from_notif", false);
            applianceIdFromNotif = intent.getIntExtra("extra_applianceid_from_notif", 0);
            String classNameStr = intent.getStringExtra("extra_to_activity_from_notif");

            if (classNameStr != null) {
                notifTargetActivity = classNameStr;
            }
            notificationParams = intent.getParcelableExtra("extra_notification_params");
            notifLog = intent.getIntExtra("extra_notification_log", 0);
            notifType = intent.getStringExtra("extra_notification_type");
            notifArea = intent.getStringExtra("extra_notification_selected_area");
        }

        if(! AppUtils.isNaRegion())
            startSpecDownload();

        // This activity is passed as the OnDownloadListener, and onResult below finishes the spec
        // step.
        SpecLoader.readSpecVersions(this);

        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(getClass(), "==Splash==");
        }

        // After one second the end animation starts. Its start clears step 0, and its end sets
        // step 0 and tries to proceed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start the animation
                splashView.startAnimation(endAnimation);

                endAnimation.setAnimationListener(new Animation.AnimationListener(){

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        stepDone[0] = true;
                        proceedIfReady();
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        stepDone[0] = false;
                    }
                });

            }
        }, 1000L);
    }

    /**
     * Handles only id 201, the timeout dialog. It cannot be cancelled, so Retry is its only way
     * out, and dismissing it clears the busy flag.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if(isRedirectingToSplash()) {
            return null;
        }

        switch(id) {
            case 201:
                AlertDialog.Builder adb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    adb = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                }
                else {
                    adb = new AlertDialog.Builder(this);
                }
                adb.setMessage(R.string.error_timeout);
                adb.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSpecDownload();
                    }
                });
                AlertDialog adlg = adb.create();
                adlg.setCancelable(false);
                adlg.setCanceledOnTouchOutside(false);
                adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        setBusy(false);
                    }
                });
                return adlg;
        }

        return super.onCreateDialog(id, args);
    }

    /**
     * A failed or empty version list marks the spec step done, so startup is not blocked.
     * Otherwise each spec whose server version is above the stored one, or that is not saved yet,
     * is queued by URL: stored 3 and server 4 queues it. Its saved flag is reset.
     */
    @Override
    public void onResult(boolean result, String content)  {
        if (DebugLog.traceEnabled) {
            DebugLog.logDebug(SplashActivity.class, String.format(Locale.JAPAN, "onDownloadFinish success[%s] result[%s]", String.valueOf(result), content));
        }

        if(!result || content == null || content.isEmpty()) {
            stepDone[2] = true;
            new Handler().post(new Runnable() {
                public void run() {
                    proceedIfReady();
                }
            });
            return;
        }

        Map<String, SpecLoader.SpecVersion> specVersions = SpecLoader.parseSpecs(content);
        // Maps each queued URL to whether its download has finished. Keying by URL means two specs
        // that share a URL are downloaded once.
        final Map<String, Boolean> pending = new HashMap<>();

        Iterator specIter = specVersions.entrySet().iterator();
        while (specIter.hasNext()) {
            Map.Entry pair = (Map.Entry)specIter.next();
            SpecLoader.SpecVersion sv = (SpecLoader.SpecVersion)pair.getValue();
            int installedVersion = PreferenceStore.getSpecVersion(getApplicationContext(), sv.eoj);
            boolean specExists = PreferenceStore.isSpecSaved(getApplicationContext(), sv.eoj);
            if (sv.version > installedVersion || !specExists) {
                pending.put(sv.url, false);
                if (specExists) {
                    PreferenceStore.resetSpecSaved(getApplicationContext(), sv.eoj);
                }
            }
        }

        if (pending.size() > 0) {
            Iterator pendingIter = pending.entrySet().iterator();
            while (pendingIter.hasNext()) {
                Map.Entry pair = (Map.Entry)pendingIter.next();
                final String url = (String)pair.getKey();
                SpecLoader.readSpec(url, new SpecLoader.OnDownloadListener() {
                    @Override
                    public void onResult(boolean result, String content) {
                        if (DebugLog.traceEnabled) {
                            DebugLog.logDebug(SplashActivity.class, String.format(Locale.JAPAN, "readSpec success[%s] result[%s]", String.valueOf(result), content));
                        }
                        // Stores the downloaded spec's properties, marks its URL done, then checks
                        // every entry. Step 2 completes only when the last queued download
                        // reports.
                        Map<String,String> specProperties = SpecLoader.parseSpecLines(content);
                        PreferenceStore.setSpecProperties(getApplicationContext(), specProperties);
                        if (pending.containsKey(url)) {
                            pending.put(url, true);
                        }

                        boolean completed = true;
                        Iterator pendingIter = pending.entrySet().iterator();
                        while (pendingIter.hasNext()) {
                            Map.Entry pair = (Map.Entry)pendingIter.next();
                            completed = completed && (Boolean)pair.getValue();
                        }

                        if (completed) {
                            stepDone[2] = true;
                            new Handler().post(new Runnable() {
                                public void run() {
                                    proceedIfReady();
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Nothing needed downloading, so the spec step is done at once.
            stepDone[2] = true;
            new Handler().post(new Runnable() {
                public void run() {
                    proceedIfReady();
                }
            });
        }

        // The new version list is stored right after the downloads are started, without waiting
        // for them to finish.
        PreferenceStore.saveSpecVersions(getApplicationContext(), specVersions);
    }
}
