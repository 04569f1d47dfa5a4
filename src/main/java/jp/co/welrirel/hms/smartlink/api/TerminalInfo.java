/*
 * Holds one terminal's registration and notification settings: five identity strings, a list of
 * box ids, and three lists of device ids for kinds 1, 2 and -1. fromJson and toJson map these
 * fields to a JSON object. In that object, notifySettingUpdate.boxId carries the boxes and
 * notifyStatusChange carries one {kind, deviceId} entry per kind. writeToParcel and the private
 * Parcel constructor move the same fields across Android parcels in one fixed order. The set and
 * contains methods edit or test the lists against the appliance selected in the AppModel
 * singleton. pruneUnmatched drops entries that do not match a paired box in AppModel's appliance
 * info list.
 */
package jp.co.welrirel.hms.smartlink.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalInfo  implements Parcelable{

    protected String name;
    protected String os;
    protected String osVersion;
    /**
     * Box ids are read from and written to notifySettingUpdate.boxId and are matched by their
     * string form rather than by object identity.
     */
    protected ArrayList<BoxId> boxStatuses;
    /**
     * Device ids for the notifyStatusChange entry with kind 1; the kind 2 and kind -1 lists below
     * follow the same rules. A list may be null until set, and each method here that reads a list
     * treats null as empty.
     */
    protected ArrayList<Integer> kindOneDeviceIds;
    protected ArrayList<Integer> kindTwoDeviceIds;
    protected ArrayList<Integer> kindMinusOneDeviceIds;

    protected String pushId;
    protected String terminalAppId;
    /**
     * Leaves every list null; fromJson or the set methods create them when needed.
     */
    public TerminalInfo(){}


    /**
     * Reads the fields in exactly the order writeToParcel writes them: five strings, then, for
     * each list, a count followed by that many entries. A count of zero yields an empty list, so a
     * list that was null on the sending side arrives as an empty list, not null.
     */
    private TerminalInfo(Parcel src) {
        this.terminalAppId = src.readString();
        this.name = src.readString();
        this.os = src.readString();
        this.osVersion = src.readString();
        this.pushId = src.readString();
        //boxes
        int size = src.readInt();
        // On a freshly constructed object the field is still null, so a new list is created here
        // before any entries are added.
        if(this.boxStatuses == null){
            this.boxStatuses = new ArrayList<BoxId>();
        }
        if(size > 0){
            for(int i=0; i<size; i++){
                // Box ids travel as plain strings and are rebuilt through the BoxId string
                // constructor.
                boxStatuses.add(i, new BoxId(src.readString()));
            }
        }else{
            boxStatuses.clear();
        }
        //kind1
        int size1 = src.readInt();
        if(this.kindOneDeviceIds == null){
            this.kindOneDeviceIds = new ArrayList<Integer>();
        }
        if(size1 > 0){
            for(int i=0; i<size1; i++){
                // Each id is one int, so the count read just before must equal the number of
                // writeInt calls made for this list on the sending side.
                kindOneDeviceIds.add(src.readInt());
            }
        }else{
            kindOneDeviceIds.clear();
        }
        //kind2
        int size2 = src.readInt();
        if(this.kindTwoDeviceIds == null){
            this.kindTwoDeviceIds = new ArrayList<Integer>();
        }
        if(size2 > 0){
            for(int i=0; i<size2; i++){
                kindTwoDeviceIds.add(src.readInt());
            }
        }else{
            kindTwoDeviceIds.clear();
        }
        //kind-1
        int size3 = src.readInt();
        if(this.kindMinusOneDeviceIds == null){
            this.kindMinusOneDeviceIds = new ArrayList<Integer>();
        }
        if(size3 > 0){
            for(int i=0; i<size3; i++){
                kindMinusOneDeviceIds.add(src.readInt());
            }
        }else{
            kindMinusOneDeviceIds.clear();
        }
    }


    // true when no box holds the device or its box is not paired
    private boolean isDeviceAllowed(int deviceId, ArrayList<BoxInfo> boxInfoList) {
        int size = boxInfoList.size();
        for (int i = 0; i < size; i++) {
            BoxInfo boxInfo = boxInfoList.get(i);
            // Only the first appliance of each box is compared, and the first matching box decides
            // the result. Boxes with no appliances are skipped, so index 0 is never read from an
            // empty array.
            if (boxInfo.appliances.length != 0 && deviceId == boxInfo.appliances[0].getDeviceId()) {
                return !boxInfo.pairingFlag;
            }
        }
        return true;
    }


    /**
     * Same rule as isDeviceAllowed but matched on the box's string form. A null id returns false,
     * so pruneUnmatched keeps it.
     */
    private boolean isBoxAllowed(String boxId, ArrayList<BoxInfo> boxesInfoList) {
        if (boxId == null) {
            return false;
        }
        for (int i = 0, len = boxesInfoList.size(); i < len; ++i) {
            BoxInfo boxInfo = boxesInfoList.get(i);
            if (boxId.equals(boxInfo.box.toString())) {
                return !boxInfo.pairingFlag;
            }
        }
        return true;
    }


    /**
     * Removes, in place from all four lists, every entry that does not match a paired box in
     * AppModel's appliance list. Example: with one box whose first appliance has device id 5 and
     * pairingFlag true, a kind 1 list [5, 7] becomes [5], because 7 matches no box.
     */
    public void pruneUnmatched() {
        ArrayList<BoxInfo> boxInfoList = AppModel.getInstance().getApplianceInfoList();

        if (kindOneDeviceIds != null) {
            // Walks from the end so that remove(i) only shifts elements already visited; a forward
            // walk would skip the element after each removal.
            for (int i = kindOneDeviceIds.size() - 1; i >= 0; --i) {
                if (isDeviceAllowed(kindOneDeviceIds.get(i), boxInfoList)) {
                    // i is an int, so this removes by index, not the Integer value equal to i.
                    kindOneDeviceIds.remove(i);
                }
            }
        }

        if (kindTwoDeviceIds != null) {
            for (int i = kindTwoDeviceIds.size() - 1; i >= 0; i--) {
                if (isDeviceAllowed(kindTwoDeviceIds.get(i), boxInfoList)) {
                    kindTwoDeviceIds.remove(i);
                }
            }
        }

        if(boxStatuses != null){
            for(int i=boxStatuses.size() - 1; i>=0; i--){
                if(isBoxAllowed(boxStatuses.get(i).getBoxId(), boxInfoList)){
                    boxStatuses.remove(i);
                }
            }
        }

        if(kindMinusOneDeviceIds != null){
            for(int i=kindMinusOneDeviceIds.size() - 1; i>=0; i--){
                if(isDeviceAllowed(kindMinusOneDeviceIds.get(i), boxInfoList)){
                    kindMinusOneDeviceIds.remove(i);
                }
            }
        }
    }

    public String getName() {
        return name;
    }


    public String getOs() {
        return os;
    }


    public String getOsVersion() {
        return osVersion;
    }


    /**
     * The five identity strings are required, and getString throws JSONException when one is
     * missing. notifySettingUpdate and notifyStatusChange are optional; when one is absent, the
     * matching lists keep whatever they held before this call.
     */
    public void fromJson(JSONObject obj) throws JSONException {
        this.terminalAppId = obj.getString("terminalAppId");
        this.name = obj.getString("name");
        this.os = obj.getString("os");
        this.osVersion = obj.getString("osVersion");
        this.pushId = obj.getString("pushId");

        JSONObject j = new JSONObject();
        j = obj.optJSONObject("notifySettingUpdate");
        // When the object is present, its boxId array is required, and the box list is replaced
        // rather than merged.
        if(j != null) {
            this.boxStatuses = new ArrayList<BoxId>();
            JSONArray jArr = new JSONArray();
            jArr = j.getJSONArray("boxId");
            if (this.boxStatuses != null) {
                for (int i = 0; i < jArr.length(); i++) {
                    BoxId boxId = new BoxId(jArr.getString(i));
                    this.boxStatuses.add(i, boxId);
                }
            }
        }
        // Every element needs an int kind. Kinds 1, 2 and -1 also need a deviceId array, and other
        // kinds are skipped. If a kind repeats, the later entry replaces the earlier list:
        // [{kind:1,deviceId:[3]},{kind:1,deviceId:[4]}] leaves kindOneDeviceIds as [4].
        JSONArray kinds = obj.optJSONArray("notifyStatusChange");
        if(kinds != null) {
            int size = kinds.length();
            if (size > 0) {
                for(int i = 0; i < size; i++) {
                    int kind =kinds.getJSONObject(i).getInt("kind");
                    if(kind == 1) {
                        JSONArray kindOne = kinds.getJSONObject(i).getJSONArray("deviceId");
                        this.kindOneDeviceIds = new ArrayList<Integer>();
                        for(int j2 = 0; j2 < kindOne.length(); j2++) {
                            this.kindOneDeviceIds.add(kindOne.getInt(j2));
                        }
                    }else if(kind == 2){
                        JSONArray kindTwo = kinds.getJSONObject(i).getJSONArray("deviceId");
                        this.kindTwoDeviceIds = new ArrayList<Integer>();
                        for(int j1 = 0; j1 < kindTwo.length(); j1++){
                            this.kindTwoDeviceIds.add(kindTwo.getInt(j1));
                        }
                    }else if(kind == -1){
                        JSONArray kindMinusOne = kinds.getJSONObject(i).getJSONArray("deviceId");
                        this.kindMinusOneDeviceIds = new ArrayList<Integer>();
                        for(int j3 = 0; j3 < kindMinusOne.length(); j3++){
                            this.kindMinusOneDeviceIds.add(kindMinusOne.getInt(j3));
                        }
                    }
                }
            }
        }

    }

    /**
     * Writes a notifySettingUpdate object and all three notifyStatusChange entries, in the order
     * 1, 2, -1, even when a list is null or empty. Null lists become empty arrays, so lists read
     * back through fromJson come back non-null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("terminalAppId", this.getTerminalAppId());
        obj.put("name", this.getName());
        obj.put("os", this.getOs());
        obj.put("osVersion", this.getOsVersion());
        obj.put("pushId", this.getPushId());

        JSONObject jBoxId = new JSONObject();
        JSONArray jBox = new JSONArray();
        if(this.boxStatuses != null) {
            for (int i = 0; i < this.boxStatuses.size(); i++) {
                jBox.put(this.boxStatuses.get(i).toString());
            }
        }
        jBoxId.put("boxId", jBox);
        obj.put("notifySettingUpdate", jBoxId);

        JSONArray notifyStatus = new JSONArray();
        JSONObject jkindOne = new JSONObject();
        jkindOne.put("kind", 1);
        JSONArray jkindOneDevice = new JSONArray();
        if(this.kindOneDeviceIds != null) {
            for (int i = 0; i < this.kindOneDeviceIds.size(); i++) {
                // put(i, value) with i counting up from 0 appends the ids in list order.
                jkindOneDevice.put(i, this.kindOneDeviceIds.get(i));
            }
        }
        jkindOne.put("deviceId", jkindOneDevice);
        notifyStatus.put(jkindOne);
        JSONObject jkindTwo = new JSONObject();
        jkindTwo.put("kind", 2);
        JSONArray jkindTwoDevice = new JSONArray();
        if(this.kindTwoDeviceIds != null) {
            for (int i = 0; i < this.kindTwoDeviceIds.size(); i++) {
                jkindTwoDevice.put(i, this.kindTwoDeviceIds.get(i));
            }
        }
        jkindTwo.put("deviceId", jkindTwoDevice);
        notifyStatus.put(jkindTwo);
        JSONObject jkindMinusOne = new JSONObject();
        jkindMinusOne.put("kind", -1);
        JSONArray jkindMinusOneDevice = new JSONArray();
        if(this.kindMinusOneDeviceIds != null){
            for(int i=0; i<this.kindMinusOneDeviceIds.size(); i++){
                jkindMinusOneDevice.put(i, this.kindMinusOneDeviceIds.get(i));
            }
        }
        jkindMinusOne.put("deviceId", jkindMinusOneDevice);
        notifyStatus.put(jkindMinusOne);

        obj.put("notifyStatusChange", notifyStatus);
        return obj;
    }
    public String getPushId(){
        return this.pushId;
    }

    /**
     * Uses the selected appliance's productCode as the device id. The selected appliance must be
     * non-null, since its field is read directly.
     */
    public void setCurrentKindOneEnabled(boolean enabled) {
        ApplianceInfo act = AppModel.getInstance().getSelectedAppliance();
        setKindOneDeviceEnabled(enabled, act.productCode);
    }


    /**
     * Enabling creates the list if needed and adds the id only when it is absent, so repeated
     * enables leave a single copy. Disabling does nothing on a null list and otherwise drops a
     * matching id.
     */
    public void setKindOneDeviceEnabled(boolean enabled, int setAppliance) {
        if (enabled) {
            if (kindOneDeviceIds == null) {
                kindOneDeviceIds = new ArrayList<Integer>();
            }
            for (int i = 0; kindOneDeviceIds.size() > i; i++) {
                if (setAppliance == kindOneDeviceIds.get(i)) {
                    return;
                }
            }
            kindOneDeviceIds.add(setAppliance);
        } else {
            if (kindOneDeviceIds == null) {
                return;
            }
            for (int i = 0; kindOneDeviceIds.size() > i; i++) {
                if (setAppliance == kindOneDeviceIds.get(i)) {
                    kindOneDeviceIds.remove(i);
                }
            }
        }
    }


    /**
     * Box counterpart of setCurrentKindOneEnabled: the selected appliance's serialNumber is passed
     * on as the BoxId.
     */
    public void setCurrentBoxEnabled(boolean enabled) {
        ApplianceInfo act = AppModel.getInstance().getSelectedAppliance();
        setBoxEnabled(enabled, act.serialNumber);
    }


    /**
     * Same add-if-absent and drop rules as setKindOneDeviceEnabled, but equality is by toString,
     * so two BoxId objects with the same string form count as one box.
     */
    public void setBoxEnabled(boolean enabled, BoxId setStatuses) {
        if (enabled) {
            if (boxStatuses == null) {
                boxStatuses = new ArrayList<BoxId>();
            }
            for (int i = 0; boxStatuses.size() > i; i++) {
                if (setStatuses.toString().equals(boxStatuses.get(i).toString())) {
                    return;
                }
            }
            boxStatuses.add(setStatuses);
        } else {
            if (boxStatuses == null) {
                return;
            }
            for (int i = 0; boxStatuses.size() > i; i++) {
                if (setStatuses.toString().equals(boxStatuses.get(i).toString())) {
                    boxStatuses.remove(i);
                }
            }
        }
    }

    public void setCurrentKindTwoEnabled(boolean enabled){
        ApplianceInfo act = AppModel.getInstance().getSelectedAppliance();
        setKindTwoDeviceEnabled(enabled, act.productCode);
    }

    /**
     * Same result as setKindOneDeviceEnabled; the duplicate scan sits in the else branch because a
     * list just created is empty.
     */
    public void setKindTwoDeviceEnabled(boolean enabled, int setAppliance){
        if(enabled){
            if(this.kindTwoDeviceIds == null){
                this.kindTwoDeviceIds = new ArrayList<Integer>();
            }else{
                for(int i=0; this.kindTwoDeviceIds.size() > i; i++){
                    if(setAppliance == this.kindTwoDeviceIds.get(i)){
                        return;
                    }
                }
            }
            this.kindTwoDeviceIds.add(setAppliance);
        }else{
            if(this.kindTwoDeviceIds == null){
                return;
            }
            for(int i=0; this.kindTwoDeviceIds.size()>i; i++){
                if(setAppliance == this.kindTwoDeviceIds.get(i)){
                    this.kindTwoDeviceIds.remove(i);
                }
            }
        }
    }

    public void setCurrentKindMinusOneEnabled(boolean enabled){
        ApplianceInfo act = AppModel.getInstance().getSelectedAppliance();
        setKindMinusOneDeviceEnabled(enabled, act.productCode);
    }

    public void setKindMinusOneDeviceEnabled(boolean enabled, int setAppliance){
        if(enabled){
            if(this.kindMinusOneDeviceIds == null){
                this.kindMinusOneDeviceIds = new ArrayList<Integer>();
            }
            for(int i=0; this.kindMinusOneDeviceIds.size()>i; i++){
                if(setAppliance == this.kindMinusOneDeviceIds.get(i)){
                    return;
                }
            }
            this.kindMinusOneDeviceIds.add(setAppliance);
        }else{
            if(this.kindMinusOneDeviceIds == null){
                return;
            }
            for(int i=0; this.kindMinusOneDeviceIds.size()>i; i++){
                if(setAppliance == this.kindMinusOneDeviceIds.get(i)){
                    this.kindMinusOneDeviceIds.remove(i);
                }
            }
        }
    }

    /**
     * True when the selected appliance's productCode is in the kind 1 list; false when the list is
     * null or empty.
     */
    public boolean containsCurrentKindOneDevice(){
        ApplianceInfo act = AppModel.getInstance().getSelectedAppliance();
        if(kindOneDeviceIds != null) {
            for (int i = 0; i < this.kindOneDeviceIds.size(); i++) {
                if (this.kindOneDeviceIds.get(i) == (act.productCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the selected appliance's serialNumber with each stored box by string form; false
     * when the list is null.
     */
    public boolean containsCurrentBox(){
        ApplianceInfo act = AppModel.getInstance().getSelectedAppliance();
        if(boxStatuses != null) {
            for (int i = 0; boxStatuses.size() > i; i++) {
                if (boxStatuses.get(i).toString().equals((act.serialNumber.toString()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getTerminalAppId(){
        return this.terminalAppId;
    }

    /**
     * The write order here and the read order in the Parcel constructor must stay identical, so a
     * new field has to be added to both at the same position. Example: boxes [A, B] and a null
     * kind 1 list write 2, "A", "B", then 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.terminalAppId);
        dest.writeString(this.name);
        dest.writeString(this.os);
        dest.writeString(this.osVersion);
        dest.writeString(this.pushId);
        //boxes
        if(boxStatuses != null){
            int count = boxStatuses.size();
            dest.writeInt(count);
            for(int i=0; i<count; i++){
                dest.writeString(boxStatuses.get(i).toString());
            }
        }else{
            dest.writeInt(0);
        }
        //kind1
        if(this.kindOneDeviceIds != null){
            int count1 = kindOneDeviceIds.size();
            dest.writeInt(count1);
            for(int i=0; i<count1; i++){
                dest.writeInt(kindOneDeviceIds.get(i));
            }
        }else{
            dest.writeInt(0);
        }
        //kind2
        if(this.kindTwoDeviceIds != null){
            int count2 = kindTwoDeviceIds.size();
            dest.writeInt(count2);
            for(int i=0; i<count2; i++){
                dest.writeInt(kindTwoDeviceIds.get(i));
            }
        }else{
            dest.writeInt(0);
        }
        //kind-1
        if(this.kindMinusOneDeviceIds != null){
            int count3 = kindMinusOneDeviceIds.size();
            dest.writeInt(count3);
            for(int i=0; i<count3; i++){
                dest.writeInt(kindMinusOneDeviceIds.get(i));
            }
        }else{
            dest.writeInt(0);
        }
    }

    /**
     * Android uses this to rebuild instances from a parcel through the private constructor.
     */
    public static final Creator<TerminalInfo> CREATOR = new Creator<TerminalInfo>() {
        @Override
        public TerminalInfo createFromParcel(Parcel src) {
            return new TerminalInfo(src);
        }

        @Override
        public TerminalInfo[] newArray(int size) {
            return new TerminalInfo[size];
        }
    };
}
