/*
 * Checks that the pinpoint weather screen fetches weather for the postal code in its intent from
 * CloudStandIn and shows it with the temperature it was given. The observatory area extra is sent
 * empty, and the test waits for the area name from the fetch before reading the credit, the
 * temperature and the max/min text.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.asean.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.CloudStandIn;

/** The pinpoint weather of the appliance's postal code, from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PinpointWeatherInformationActivityTest {
    @Test
    public void weatherOfThePostalCodeShown() throws Exception {
        CloudStandIn.start();
        AppModel.getInstance().setSingleMode();
        // the extras the air purifier screen puts on its weather panel's intent
        Intent intent = new Intent().putExtra("zip_code", "1000001").putExtra("observatory_area", "")
                .putExtra("point_temperature", "20").putExtra("point_humidity", "50");
        PinpointWeatherInformationActivity screen =
                Robolectric.buildActivity(PinpointWeatherInformationActivity.class, intent).setup().get();
        TextView area = screen.findViewById(R.id.pwi_observatory_area);
        // The area arrives asynchronously, so its text is polled before the other fields are read.
        CloudSession.await(() -> area.getText().toString().equals("Area 1000001"));
        assertEquals("Area 1000001", area.getText().toString());
        assertEquals("Cloud stand-in", ((TextView) screen.findViewById(R.id.pwi_credit)).getText().toString());
        // The temperature is the "20" passed in the extras.
        assertEquals("20", ((TextView) screen.findViewById(R.id.pwi_temperature)).getText().toString());
        // Only the max/min separator is checked, not the values on either side.
        assertTrue(((TextView) screen.findViewById(R.id.pwi_temperature_maxmin_1)).getText().toString().contains("/"));
    }
}
