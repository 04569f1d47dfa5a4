/*
 * Gives a new ServerConfig on each call (a ServerSettings).
 */
package jp.co.welrirel.hms.smartlink;

import jp.co.welrirel.hms.smartlink.dialog.ServerConfig;

public class ApplianceFactory {

    public ServerConfig createServerConfig() {
        return new ServerConfig();
    }

}
