/*
 * Covers both tabs of the notification list and an enquete answer in one pass. After
 * CloudSession.signIn, the test writes one message into the terminal's messages collection in
 * CloudStandIn and one announcement into the announcements collection. It opens the list through
 * ActivityNavigator and waits for the message. Clicking the message must start
 * EnqueteWebViewActivity, and selecting the spinner's second entry must show the announcement
 * instead. Finally the captured enquete intent is launched, and its "enqueteNative" bridge is
 * invoked by reflection with an answer that must land in the account's enquete collection for
 * appliance 7.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import java.lang.reflect.Method;
import jp.co.welrirel.hms.smartlink.ActivityNavigator;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PreferenceStore;
import jp.co.welrirel.hms.smartlink.asean.R;
import jp.co.welrirel.hms.smartlink.enquete.EnqueteWebViewActivity;
import jp.co.welrirel.hms.smartlink.notification.NotificationData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.CloudStandIn;

/** Notification list: messages and announcements from the cloud; an enquete message's answer is sent. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {

    @Test
    public void messagesAndAnnouncementsShownAndEnqueteAnswerSent() throws Exception {
        CloudSession.signIn();
        // the signed-in terminal's messages, under the terminal id that sign-in keeps
        int terminalId = PreferenceStore.getTerminalId(AppModel.getInstance(), AppModel.getInstance().getCurrentAccount().getUserId());
        // The message's tap action has cmd trans_enquete with an enquete type and title in param;
        // clicking the message is expected to open the survey screen. Its appliance_id 7 decides
        // where the answer is filed.
        CloudStandIn.getCollection("users/" + terminalId + "/messages").put(new JSONObject().put("title", "Sleep survey")
                .put("text", "How did you sleep?").put("appliance_id", 7).put("last_update", "20260101T000000Z")
                .put("actions", new JSONObject().put("buttons", new JSONArray()).put("tap", new JSONObject().put("label", "Open").put("cmd", "trans_enquete")
                        .put("param", new JSONObject().put("enquete_type", "sleep").put("enquete_title", "Survey")))));
        // The announcement entry has an application name and one content item; "Maintenance" is
        // the title looked for once the tab changes.
        CloudStandIn.getCollection("announcements").put(new JSONObject().put("application", "SmartLink")
                .put("contents", new JSONArray().put(new JSONObject().put("title", "Maintenance")
                        .put("text", "Service stops tonight").put("last_update", "20260102T000000Z"))));
        // Kept for the answer path below, which uses the account id rather than the terminal id
        // used for messages.
        AppModel model = AppModel.getInstance();

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityNavigator.getInstance().toNotificationList(from, 0);
        NotificationListActivity screen = Robolectric.buildActivity(NotificationListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.notification_list_view);
        // Messages load asynchronously. A count of exactly 1 also shows the announcement is not
        // mixed into the first tab.
        CloudSession.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Sleep survey", ((NotificationData) list.getAdapter().getItem(0)).getTitle());

        // Position 0 is the one message; the click only records the started intent.
        list.performItemClick(null, 0, 0);
        Intent enquete = shadowOf(screen).getNextStartedActivity();
        assertEquals(EnqueteWebViewActivity.class.getName(), enquete.getComponent().getClassName());

        ((Spinner) screen.findViewById(R.id.notification_title_spinner)).setSelection(1);
        // Selecting index 1 switches to announcements. The wait checks both the count and the
        // title, so the old message row cannot satisfy it.
        CloudSession.await(() -> list.getAdapter().getCount() == 1
                && "Maintenance".equals(((NotificationData) list.getAdapter().getItem(0)).getTitle()));

        // The enquete screen is built from the intent captured before the tab change, so it refers
        // to the message's enquete.
        EnqueteWebViewActivity survey = Robolectric.buildActivity(EnqueteWebViewActivity.class, enquete).setup().get();
        Object bridge = shadowOf((android.webkit.WebView) survey.findViewById(R.id.enquete_webview))
                .getJavascriptInterface("enqueteNative");
        Method send = bridge.getClass().getMethod("sendEnqueteToNative", String.class);
        send.setAccessible(true);
        // The payload has send_type "answer" and the answers in param; q1 must appear as a field
        // of the stored document.
        send.invoke(bridge, new JSONObject().put("send_type", "answer")
                .put("param", new JSONObject().put("q1", "good")).toString());
        // Answers are filed under the account id and the message's appliance id 7, not under the
        // terminal id.
        String answers = "users/" + model.getCurrentAccount().getAccountId() + "/appliances/7/enquete";
        // Sending is asynchronous; the wait ends when exactly one document is there.
        CloudSession.await(() -> CloudStandIn.getCollection(answers).length() == 1);
        assertEquals("good", CloudStandIn.getCollection(answers).getJSONObject(0).getString("q1"));
    }
}
