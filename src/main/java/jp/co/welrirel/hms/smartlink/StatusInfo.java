/*
 * Mutable holder pairing a status code with a reason string; each starts at a fixed default until
 * its setter overwrites it, without any checking.
 */
package jp.co.welrirel.hms.smartlink;

public class StatusInfo {

    private String code = "00";
    private String reason = "-1";

    public String getCode() {
        return code;
     }

    public String getReason() {
        return reason;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

}
