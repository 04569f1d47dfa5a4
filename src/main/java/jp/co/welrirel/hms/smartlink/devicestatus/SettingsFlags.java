package jp.co.welrirel.hms.smartlink.devicestatus;

import jp.co.welrirel.hms.smartlink.ExpiringInfo;

/**
 * Holds setting values of a device.
 */
public class SettingsFlags extends ExpiringInfo {
    public boolean isEnabledA;
    public int valueB;
    public int valueC;
    public int valueD;
    public int valueE;
    public int valueF;
    public boolean isEnabledG;
    public String textH;
    public boolean isEnabledI;
    public boolean isEnabledJ;
    public boolean isEnabledK;
    public boolean isEnabledL;
    public boolean isEnabledM;
    public String textM;
    public String textO;
    public String textP;
    public boolean flagQ;
    public String textR;
    public boolean flagS;
    public boolean flagT;
    public boolean flagU;
    public boolean flagV;
    public boolean flagW;
    public boolean flagX;
    public boolean flagY;
    public boolean flagZ;

    public boolean isDefaultE = false;
    public String codeF = "00";
    public boolean isDefaultG = false;
    public boolean isDefaultH = false;
    public String codeI = "000000";
    public String codeJ = "00";
    public String textK = "";
    public String textL = "";
    public String codeN = "14";

    public String[] slots = new String[6];

    public boolean isDefaultO = false;
    public boolean isDefaultP = false;
    public boolean isDefaultQ = false;
}
