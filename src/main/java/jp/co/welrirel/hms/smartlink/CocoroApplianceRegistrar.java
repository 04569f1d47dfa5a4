/*
 * Registers an appliance with the server by its serial number and stores the returned appliance id
 * under the registration's product code. registerAppliance reads the terminal id stored for the
 * current account's user and hands it, the account's terminal app id and the serial number to the
 * sync manager. The response arrives in RegisterApplianceListener, which reports back through
 * RegisterApplianceCallback. Success means onRegistered after the id is saved; otherwise
 * onRegisterFailed is called with the server's values or a local parse error.
 */
package jp.co.welrirel.hms.smartlink;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CocoroApplianceRegistrar {

    RegisterApplianceCallback callback;

    private final ApplianceInfo regitration;

    private final Context appContext;

    public CocoroApplianceRegistrar(Context appContext,
            ApplianceInfo regitration, RegisterApplianceCallback callback) {
        // The application context is kept, so the stored context is not tied to the caller's
        // Activity while the request is pending.
        this.appContext = appContext.getApplicationContext();
        this.regitration = regitration;
        this.callback = callback;
    }

    public void registerAppliance() {

        AppModel appModel = AppModel.getInstance();

        // The terminal id is stored per user id and is sent as a decimal string.
        int terminal_id = PreferenceStore.getTerminalId(appContext,
                appModel.getCurrentAccount().getUserId());

        appModel.getApplianceApi().registerCocoroAppliance(appModel.getCurrentAccount().getTerminalAppId(),
                String.valueOf(terminal_id), regitration.serialNumber.getBoxId(),
                new RegisterApplianceListener());
    }

    public interface RegisterApplianceCallback {
        public void onRegistered();

        public void onRegisterFailed(String transactionId, int state, String code);
    }

    private class RegisterApplianceListener implements ApplianceApi.ResponseCallback {

        @Override
        public void onError(String transactionId, int state, String code) {
            if (DebugLog.DEBUG) {
                DebugLog.logDebug(RegisterApplianceListener.class,
                        "RegisterCocoroApplianceCompleteListener : onError : " + transactionId
                                + ", state=" + state + ", code=");
            }
            callback.onRegisterFailed(transactionId, state, code);

        }

        @Override
        public void onSuccess(String transactionId, JSONObject body) {
            if (DebugLog.DEBUG) {
                DebugLog.logDebug(RegisterApplianceListener.class,
                        "RegisterCocoroApplianceCompleteListener : onComplete");
            }

            try {
                JSONObject jBody = body;
                // Only the first element of "appliances" is read. A missing key, an empty array or
                // a missing "appliance_id" throws JSONException and takes the failure path below.
                JSONArray appliances = (JSONArray) jBody.get("appliances");
                JSONObject jObject = (JSONObject) appliances.get(0);
                int applianceID = jObject.getInt("appliance_id");
                if (DebugLog.DEBUG) {
                    DebugLog.logDebug(getClass(), "applianceID:" + String.valueOf(applianceID));
                }

                // The id is saved before onRegistered, so the callback can already read it from
                // PreferenceStore.
                PreferenceStore.setApplianceId(appContext, regitration.productCode, applianceID);

                callback.onRegistered();
            } catch (JSONException e) {
                e.printStackTrace();

                // State -1 marks a local parse failure rather than a state reported by the server.
                callback.onRegisterFailed(transactionId, -1, ResultCodes.ERROR_GENERAL);

            }
        }

    }

}
