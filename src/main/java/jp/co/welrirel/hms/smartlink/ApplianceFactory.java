/*
 * Gives a new ServerConfig on each call as the ServerSettings.
 */
package jp.co.welrirel.hms.smartlink;

import jp.co.welrirel.hms.smartlink.server.ServerSettings;

public class ApplianceFactory {

    public ServerSettings createController() {
        return new ServerConfig();
    }

}
