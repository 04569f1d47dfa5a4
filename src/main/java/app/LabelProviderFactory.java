/*
 * Creates the LabelProvider that gives ManualUrlBuilder the base URL of the manual pages: the
 * cloud service's base URL (ServerConfig).
 */
package app;

import jp.co.welrirel.android.cocoro.wlanap.common.LabelProvider;
import jp.co.welrirel.hms.smartlink.dialog.ServerConfig;

public class LabelProviderFactory {

    public LabelProvider create() {
        return new LabelProvider() {
            @Override
            public String getLabel() {
                return new ServerConfig().getBaseUrl();
            }
        };
    }
}
