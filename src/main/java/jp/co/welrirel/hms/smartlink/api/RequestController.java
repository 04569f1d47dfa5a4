/*
 * Replays one stored API request after an automatic re-login when a call fails with HTTP
 * unauthorized. The controller acts as an ApiCallback between the API layer and a caller's
 * listener. The first unauthorized error outside the login path starts a login. A successful login
 * response then runs whatever task the most recent queue method stored in pendingTask. Each queue
 * method only builds a RequestTask subclass that captures its arguments and callback and replaces
 * pendingTask; nothing is sent until execute runs. The isOffline flag is fixed at construction and
 * selects both the account fallback and the login request used.
 */
package jp.co.welrirel.hms.smartlink.api;

import jp.co.welrirel.hms.smartlink.AccountInfo;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.AppUtils;
import jp.co.welrirel.hms.smartlink.ResultCodes;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestController implements ApiBase.ApiCallback{
    /**
     * Set once in the constructor from AppUtils.isGlobalBuild(). It picks the default-account and
     * login route, and it is also passed negated to the pairing and unpairing requests.
     */
    boolean isOffline = false;
    /**
     * Receives every error and every non-login success that this controller does not consume
     * itself.
     */
    private ApiBase.ApiCallback listener;
    /**
     * Becomes true when the first re-login starts, and nothing in this class sets it back. For the
     * life of this object, one unauthorized error triggers a login and any later one is reported
     * as ERROR_RELOGIN.
     */
    private boolean loginStarted;
    /**
     * Holds only the latest queued request. Each queue call overwrites it, so at most one request
     * can be replayed after login.
     */
    private RequestTask pendingTask = null;
    /**
     * Path of the request whose unauthorized error started the login. It is reported to the
     * listener in place of the current path if the login or a later call fails.
     */
    String loginPath;
    public RequestController(ApiBase.ApiCallback listener){
        this.listener = listener;
        loginStarted = false;
        loginPath = null;
        isOffline = AppUtils.isGlobalBuild();
    }

    /**
     * Returns the current account if one is set. Otherwise it runs a build-specific fallback and
     * rereads AppModel, rather than using any value returned by the fallback call.
     */
    private AccountInfo resolveSettings(){
        AccountInfo result = null;
        if(isOffline){
            result = AppModel.getInstance().getCurrentAccount();
            if(result != null){
                return result;
            }
            // In the offline build, a missing account is replaced by a newly created default
            // account rather than loaded from storage.
            AppModel.getInstance().createDefaultAccountAsean();
        } else {
            result = AppModel.getInstance().getCurrentAccount();

            if (result != null) {
                return result;
            }

            // In the other build, the stored account is loaded into AppModel, and the reread below
            // picks it up.
            AppModel.getInstance().loadCurrentAccount();
        }

        result = AppModel.getInstance().getCurrentAccount();
        return result;
    }
    /**
     * Returns the task's own result code. The one caller, onSuccess, discards it.
     */
    private int runTask(RequestTask task){
        return task.execute();
    }
    /**
     * Sends the login request with this controller as the callback, so its outcome comes back to
     * onError and onSuccess, which recognise it by the path setting/login/. The offline build
     * calls the ID platform login with null login and box IDs and sends only the terminal app id.
     * The other build sends all three IDs from the resolved account.
     */
    private void startLogin(){
        // currentAccount取得
        AccountInfo accountInfo = resolveSettings();
        // The app secret comes from AppModel, not from the account, and is sent in both branches.
        NameHolder appSecret = AppModel.getInstance().getAppSecret();

        String loginId = accountInfo.getLoginId();
        String boxId = accountInfo.getBoxId();
        String tid = accountInfo.getTerminalAppId();
        if(isOffline){
            AppModel.getInstance().getSmartLinkApi().requestIdPlatformLogin(appSecret, null, null, tid, this);
        } else {
            AppModel.getInstance().getSmartLinkApi().requestLogin(
                    appSecret, loginId, boxId, tid, this);
        }
    }
    /**
     * Three cases, checked in order. Example: a first 401 on path X while no login is running
     * stores X and starts a login. After that, a 401 on any path, or any error on setting/login/,
     * reaches the listener as (X, -1, ERROR_RELOGIN). Everything else passes through unchanged,
     * including a 401 on setting/login/ before any login started and non-401 errors on other paths
     * during a login.
     */
    @Override
    public void onError(String path, int errorCode, String message) {
        // compareTo returning 0 serves as string equality with the login path, which keeps a
        // failed login from triggering another login.
        if(!loginStarted && (errorCode == ResultCodes.HTTP_UNAUTHORIZED) && (path.compareTo("setting/login/") != 0) ) {
            // Setting the flag before calling startLogin means a second 401 arriving while the
            // login is under way falls into the relogin branch instead of starting another login.
            loginStarted = true;
            loginPath = path;
            startLogin();
        } else if( loginStarted && (
                (errorCode == ResultCodes.HTTP_UNAUTHORIZED)
                        || (path.compareTo("setting/login/") == 0)
                        ) ){
            // Reports the path that originally failed, not the current one, with -1 in place of
            // the HTTP code.
            listener.onError(loginPath, -1, ResultCodes.ERROR_RELOGIN);
        } else {
            listener.onError(path, errorCode, message);
        }
    }

    /**
     * A successful login replays pendingTask, and the login JSON itself is not forwarded. Any
     * other success goes straight to the listener. The replayed task reports to the callback it
     * was queued with, so its outcome passes through this controller only if that callback is this
     * controller.
     */
    @Override
    public void onSuccess(String path, org.json.JSONObject json) {

        if(path.compareTo("setting/login/") == 0){
            runTask(pendingTask);
        } else {
            listener.onSuccess(path, json);
        }
    }

    /**
     * Stores a task that will call controlDevice on the device API when replayed. Like every queue
     * method, it returns 0 and sends nothing now.
     */
    public int queueArrayPost(BoxId boxId, NameHolder key, String name,
                              JSONArray jsonArray, ApiBase.ApiCallback listener) {
        // The listener parameter shadows the field of the same name, so the task keeps the
        // caller's callback, not the controller's listener.
        pendingTask = new ArrayPostTask(boxId, key, name, jsonArray, listener);
        return 0;
    }

    /**
     * Replays as fetchBoxList on the smart link API, with the holder and string passed through as
     * given.
     */
    public int queueItem(NameHolder s, String str, ApiBase.ApiCallback listener) {
        pendingTask = new ItemTask(s, str, listener);
        return 0;
    }

    public int queueFileList(BoxId boxId, NameHolder key, String[] list,
                             ApiBase.ApiCallback listener) {
        pendingTask = new FileListTask(boxId, key, list, listener);
        return 0;
    }

    /**
     * The first string becomes the task's groupKey and goes to the energy API's daily request.
     */
    public int queueGroupFetch(String s, BoxId boxId, String groupId, NameHolder key,
                               ApiBase.ApiCallback listener) {
        pendingTask = new GroupFetchTask(s, boxId, groupId, key, listener);
        return 0;
    }

    public int queueClose(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener) {
        pendingTask = new CloseTask(boxId, key, listener);
        return 0;
    }

    public int queueFlagPost(BoxId boxId, NameHolder key, String str, String name, boolean value,
                             ApiBase.ApiCallback listener) {
        pendingTask = new FlagPostTask(boxId, key, str, name, value, listener);
        return 0;
    }

    public int queuePairPost(BoxId boxId, NameHolder key, String name, String value,
                             ApiBase.ApiCallback listener) {
        pendingTask = new PairPostTask(boxId, key, name, value, listener);
        return 0;
    }

    public int queueStatus(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener) {
        pendingTask = new StatusTask(boxId, key, listener);
        return 0;
    }

    /**
     * Same arguments as queueGroupFetch, but the replay calls the energy API's monthly request
     * instead of the daily one.
     */
    public int queueGroupSearch(String s, BoxId boxId, String groupId, NameHolder key,
                                ApiBase.ApiCallback listener) {
        pendingTask = new GroupSearchTask(s, boxId, groupId, key, listener);
        return 0;
    }

    /**
     * The only queue method without a NameHolder; the replay goes to the inquiry number API.
     */
    public int queueClientRequest(BoxId boxId, ApiBase.ApiCallback listener) {
        pendingTask = new ClientRequestTask(boxId, listener);
        return 0;
    }

    public int queueDelete(BoxId boxId, NameHolder key, String str, ApiBase.ApiCallback listener) {
        pendingTask = new DeleteTask(boxId, key, str, listener);
        return 0;
    }

    public int queueNotice(String str, NameHolder key, ApiBase.ApiCallback listener) {
        pendingTask = new NoticeTask(str, key, listener);
        return 0;
    }

    /**
     * Replays as requestPairing with the negated offline flag; see LogoutTask.
     */
    public int queueLogout(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener) {
        pendingTask = new LogoutTask(boxId, key, listener);
        return 0;
    }

    public int queueResult(BoxId boxId, NameHolder key, SmartLinkApi.TimezoneSetting obj,
                           ApiBase.ApiCallback listener) {
        pendingTask = new ResultTask(boxId, key, obj, listener);
        return 0;
    }

    public int queueForward(BoxId boxId, NameHolder key, Appliance obj, ApiBase.ApiCallback listener) {
        pendingTask = new ForwardTask(boxId, key, obj, listener);
        return 0;
    }

    public int queueJsonSave(BoxId boxId, NameHolder key, JSONObject jsonObject,
                             ApiBase.ApiCallback listener) {
        pendingTask = new JsonSaveTask(boxId, key, jsonObject, listener);
        return 0;
    }

    public int queueRecordSave(NameHolder key, String str, String name, String label,
                               String detail, JSONObject json, JSONArray array,
                               ApiBase.ApiCallback listener) {
       pendingTask = new RecordSaveTask(
                key, str, name, label, detail, json, array, listener);
        return 0;
    }

    public int queueSetting(NameHolder key, JSONObject json, ApiBase.ApiCallback listener) {
        pendingTask = new SettingTask(key, json, listener);
        return 0;
    }

    /**
     * Replays as requestUnpairing with the negated offline flag; see LoginTask.
     */
    public int queueLogin(BoxId boxId, String str, NameHolder key, ApiBase.ApiCallback listener) {
        pendingTask = new LoginTask(boxId, str, key, listener);
        return 0;
    }


    public int queueRead(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener) {
        pendingTask = new ReadTask(boxId, key, listener);
        return 0;
    }

    public int queueIndexed(BoxId boxId, NameHolder key, int index, Appliance appli,
                            ApiBase.ApiCallback listener) {
        pendingTask = new IndexedTask(boxId, key, index, appli, listener);
        return 0;
    }


    /**
     * A deferred request. Each subclass captures its arguments when queued, and execute issues the
     * call against the AppModel singleton's API objects, returning that API's int result. Most
     * subclasses hand the inherited callback to the API.
     */
    abstract class RequestTask{
        ApiBase.ApiCallback callback;
        public abstract int execute();
    }

    class ArrayPostTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        String name;
        JSONArray jsonArray;

        public ArrayPostTask(BoxId boxId, NameHolder key, String name, JSONArray jsonArray, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.name = name;
            this.jsonArray = jsonArray;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Sends the stored array under the given name through the device API's controlDevice.
            return AppModel.getInstance().getDeviceApi().controlDevice(boxId, key, name, jsonArray, callback);
        }
    }
    class ItemTask extends RequestTask{
        NameHolder key;
        String name;
        public ItemTask(NameHolder key, String name, ApiBase.ApiCallback listener){
            super();
            this.key = key;
            this.name = name;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Uses only the holder and name; no box id is involved.
            return AppModel.getInstance().getSmartLinkApi().fetchBoxList(key, name, callback);
        }
    }
    class FileListTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        String[] list;
        public FileListTask(BoxId boxId, NameHolder key, String[] list, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.list = list;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The string array is passed as a whole to fetchControlResult; no copy is made here,
            // so later changes by the caller are seen on replay.
            return AppModel.getInstance().getDeviceApi().fetchControlResult(boxId, key, list, callback);
        }
    }
    class GroupFetchTask extends RequestTask{
        String groupKey;
        BoxId boxId;
        String groupId;
        NameHolder key;

        public GroupFetchTask(String groupKey, BoxId boxId, String groupId, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.groupKey = groupKey;
            this.boxId = boxId;
            this.groupId = groupId;
            this.key = key;
            this.callback = listener;

        }
        @Override
        public int execute() {
            // Argument order follows the constructor: groupKey, then box, group id and holder.
            return AppModel.getInstance().getEnergyApi().requestDaily(groupKey, boxId, groupId, key, callback);
        }
    }
    class CloseTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        public CloseTask(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Replays through the smart link API's fetchDeviceInfo with just the box and holder.
            return AppModel.getInstance().getSmartLinkApi().fetchDeviceInfo(boxId, key, callback);
        }
    }

    class FlagPostTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        String str;
        String name;
        boolean value;
        public FlagPostTask(BoxId boxId, NameHolder key, String str,
                            String name, boolean value, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.str = str;
            this.name = name;
            this.value = value;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Forwards the boolean value along with both strings to fetchDeviceProperty on the
            // device API.
            return AppModel.getInstance().getDeviceApi().fetchDeviceProperty(boxId, key, str, name, value, callback);
        }
    }
    class PairPostTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        String name;
        String value;
        public PairPostTask(BoxId boxId, NameHolder key, String name, String value, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.name = name;
            this.value = value;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Passes the name and value strings to fetchDeviceStatus on the device API.
            return AppModel.getInstance().getDeviceApi().fetchDeviceStatus(boxId, key, name, value, callback);
        }
    }
    class StatusTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        public StatusTask(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Replays through fetchBillSetting with the box and holder only.
            return AppModel.getInstance().getSmartLinkApi().fetchBillSetting(boxId, key, callback);
        }
    }
    class GroupSearchTask extends RequestTask{
        String str;
        BoxId boxId;
        String groupId;
        NameHolder key;
        public GroupSearchTask(String str, BoxId boxId, String groupId, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.str = str;
            this.boxId = boxId;
            this.groupId = groupId;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Same inputs as GroupFetchTask, but the call goes to the energy API's monthly
            // request.
            return AppModel.getInstance().getEnergyApi().requestMonthly(str, boxId, groupId, key, callback);
        }

    }
    /**
     * Unlike the other tasks, it keeps its callback in its own listener field and never sets the
     * inherited callback field, which therefore stays null. execute uses the own field.
     */
    class ClientRequestTask extends RequestTask{
        BoxId boxId;
        ApiBase.ApiCallback listener;
        public ClientRequestTask(BoxId boxId, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.listener = listener;
        }
        @Override
        public int execute() {
            // The request carries only the box id and callback, with no NameHolder.
            return AppModel.getInstance().getInquiryNumberApi().requestInquiryNumber(boxId, listener);
        }
    }
    class DeleteTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        String str;
        public DeleteTask(BoxId boxId, NameHolder key, String str, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.str = str;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The extra string is passed through to fetchTerminalInfo as given.
            return AppModel.getInstance().getSmartLinkApi().fetchTerminalInfo(boxId, key, str, callback);
        }
    }
    class NoticeTask extends RequestTask{
        String str;
        NameHolder key;
        public NoticeTask(String str, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.str = str;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The only task whose first argument is a string rather than a box id or holder.
            return AppModel.getInstance().getSmartLinkApi().fetchUserInfo(str, key, callback);
        }
    }
    class LogoutTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        public LogoutTask(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Passes the negated offline flag, so the non-offline build sends true.
            return AppModel.getInstance().getSmartLinkApi().requestPairing(boxId, !isOffline, key, callback);
        }
    }
    class ResultTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        SmartLinkApi.TimezoneSetting obj;
        public ResultTask(BoxId boxId, NameHolder key, SmartLinkApi.TimezoneSetting obj, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.obj = obj;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The TimezoneSetting object is handed over by reference as it was when queued.
            return AppModel.getInstance().getSmartLinkApi().requestBoxSetting(boxId, key, obj, callback);
        }
    }
    class ForwardTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        Appliance obj;
        public ForwardTask(BoxId boxId, NameHolder key, Appliance obj, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.obj = obj;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The Appliance is sent by reference, so later changes by the caller are seen on
            // replay.
            return AppModel.getInstance().getSmartLinkApi().registerDeviceInfo(boxId, key, obj, callback);
        }
    }
    class JsonSaveTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        JSONObject jsonObject;
        public JsonSaveTask(BoxId boxId, NameHolder key, JSONObject jsonObject, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.jsonObject = jsonObject;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The trailing false is fixed for every replay of this task; callers cannot choose it.
            return AppModel.getInstance().getSmartLinkApi().registerBillSetting(boxId, key, jsonObject, callback, false);
        }
    }
    class RecordSaveTask extends RequestTask{
        NameHolder key;
        String str;
        String name;
        String label;
        String detail;
        JSONObject json;
        JSONArray array;
        public RecordSaveTask(NameHolder key, String str, String name, String label, String detail,
                              JSONObject json, JSONArray array, ApiBase.ApiCallback listener){
            super();
            this.key = key;
            this.str = str;
            this.name = name;
            this.label = label;
            this.detail = detail;
            this.json = json;
            this.array = array;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Forwards all seven captured values in constructor order, followed by the callback
            // and a fixed false.
            return AppModel.getInstance().getSmartLinkApi().registerTerminal(key, str, name, label, detail, json, array, callback, false);
        }
    }
    class SettingTask extends RequestTask{
        NameHolder key;
        JSONObject json;
        public SettingTask(NameHolder key, JSONObject json, ApiBase.ApiCallback listener){
            super();
            this.key = key;
            this.json = json;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Sends the holder and JSON object to registerTempBoxInfo.
            return AppModel.getInstance().getSmartLinkApi().registerTempBoxInfo(key, json, callback);
        }
    }
    class LoginTask extends RequestTask{
        BoxId boxId;
        String str;
        NameHolder key;
        public LoginTask(BoxId boxId, String str, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.str = str;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Same negated offline flag as LogoutTask, placed after the string argument.
            return AppModel.getInstance().getSmartLinkApi().requestUnpairing(boxId, str, !isOffline, key, callback);
        }
    }

    class ReadTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        public ReadTask(BoxId boxId, NameHolder key, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // Replays through deleteAdapter with the box and holder.
            return AppModel.getInstance().getSmartLinkApi().deleteAdapter(boxId, key, callback);
        }
    }
    class IndexedTask extends RequestTask{
        BoxId boxId;
        NameHolder key;
        int index;
        Appliance obj;
        public IndexedTask(BoxId boxId, NameHolder key, int index, Appliance obj, ApiBase.ApiCallback listener){
            super();
            this.boxId = boxId;
            this.key = key;
            this.index = index;
            this.obj = obj;
            this.callback = listener;
        }
        @Override
        public int execute() {
            // The index is passed through unchanged; no range is checked in this class.
            return AppModel.getInstance().getSmartLinkApi().updateDeviceInfo(boxId, key, index, obj, callback);
        }
    }
}
