/*
 * Creates the LabelProvider that gives ManualUrlBuilder the base URL of the manual pages: the
 * cloud service's base URL from the setting smartlink.cloud.url.
 */
package app;

import jp.co.welrirel.android.cocoro.wlanap.common.LabelProvider;

public class LabelProviderFactory {

    public LabelProvider create() {
        return new LabelProvider() {
            @Override
            public String getLabel() {
                return System.getProperty("smartlink.cloud.url", "https://cloud.example/");
            }
        };
    }
}
