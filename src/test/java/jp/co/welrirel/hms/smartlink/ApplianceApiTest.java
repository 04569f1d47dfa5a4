/*
 * Drives ApplianceApi's timer, pet, message and weather calls against CloudStandIn and checks what
 * each call hands to the shared callback. The callback turns every answer into an array of target,
 * status, and body or error code, and queues it. next takes the oldest entry and checks its
 * target, so each test waits for one answer before making its next call. setUp signs in the seed
 * user first. The timer test also reads CloudStandIn's stored collections to confirm the server
 * side changed, not only that a callback fired.
 */
package jp.co.welrirel.hms.smartlink;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import jp.co.welrirel.hms.smartlink.activity.CloudSession;
import jp.co.welrirel.hms.smartlink.api.ApiBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.CloudStandIn;

/** ApplianceApi against the cloud stand-in: timers, pets and messages, as the timer, pet and notification screens call it. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceApiTest {
    /**
     * Filled on whatever thread the API answers on and drained by next; a blocking queue lets the
     * test thread wait for that hand-off.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Success is recorded with status 200 and the JSON body, errors with their status and result
     * code, so indexes 1 and 2 mean the same thing on both paths.
     */
    private final ApplianceApi.ResponseCallback callback = new ApplianceApi.ResponseCallback() {
        @Override public void onSuccess(String target, JSONObject body) { results.add(new Object[] {target, 200, body}); }
        @Override public void onError(String target, int status, String code) { results.add(new Object[] {target, status, code}); }
    };
    private ApplianceApi api;

    @Before
    public void setUp() throws Exception {
        CloudSession.signIn(); // the seed user (U1), whose session the second API's user paths need
        api = AppModel.getInstance().getApplianceApi();
    }

    /**
     * Waits up to 10 seconds; on timeout poll returns null and r[0] throws, so a missing answer
     * still fails the test. Answers are matched only in arrival order, not by target.
     */
    private Object[] next(String target) throws Exception {
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertEquals(target, r[0]);
        return r;
    }

    @Test
    public void timerRegisteredListedUpdatedAndDeleted() throws Exception {
        JSONObject timer = new JSONObject().put("time", "07:30").put("timezone", "Asia/Tokyo")
                .put("control", new JSONObject().put("type", 0x30).put("mode", 1));
        api.registerTimer("U1", "7", timer, callback);
        // The id the server assigned at registration is what the update and both deletes address.
        String id = ((JSONObject) next("timers")[2]).getString("timer_id");
        api.fetchTimers("U1", "7", callback);
        JSONArray timers = ((JSONObject) next("timer_get")[2]).getJSONArray("timers");
        assertEquals("07:30", timers.getJSONObject(0).getString("time"));
        // put changes the same JSONObject and returns it, so the update sends the whole timer with
        // only the time set to 08:00.
        api.updateTimer("U1", "7", id, timer.put("time", "08:00"), callback);
        next("timer_update");
        // Read straight from CloudStandIn's storage, so this checks that the server kept the
        // update, not only that the callback fired.
        assertEquals("08:00", CloudStandIn.getCollection("users/U1/appliances/7/timers").getJSONObject(0).getString("time"));
        api.deleteTimer("U1", "7", id, callback);
        next("timer_delete");
        assertEquals(0, CloudStandIn.getCollection("users/U1/appliances/7/timers").length());
        // deleting it again: the server's 404 reaches the callback's error path
        api.deleteTimer("U1", "7", id, callback);
        Object[] error = next("timer_delete");
        assertEquals(404, error[1]);
        assertEquals(ResultCodes.ERROR_GENERAL, error[2]);
        // another user's timers: the cloud refuses them to this session, the callback gets its authentication code
        api.fetchTimers("U2", "7", callback);
        Object[] refused = next("timer_get");
        assertEquals(401, refused[1]);
        assertEquals(ResultCodes.ERROR_UNAUTHORIZED, refused[2]);
    }

    @Test
    public void petRegisteredAndReadBack() throws Exception {
        api.requestRegisterPet("U1", "8", new JSONObject().put("name", "Pochi").put("kind", "dog").put("variety", "").put("sex", "male"), callback);
        next("pet_info");
        api.getPetInfo("U1", "8", callback);
        JSONObject pet = ((JSONObject) next("pet_info_get")[2]).getJSONArray("pet_info").getJSONObject(0);
        assertEquals("Pochi", pet.getString("name"));
        assertEquals("dog", pet.getString("kind"));
    }

    @Test
    public void messagesListed() throws Exception {
        // Seeded directly into CloudStandIn's storage, so getAllMessages returns exactly what this
        // test put there.
        CloudStandIn.getCollection("users/U1/messages").put(new JSONObject().put("message_id", 1).put("title", "Filter"));
        api.getAllMessages("token", "U1", callback);
        assertEquals("Filter", ((JSONObject) next("all_messages")[2]).getJSONArray("messages").getJSONObject(0).getString("title"));
    }

    @Test
    public void unreachableCloudGivesTheCloudErrorCode() throws Exception {
        ApiBase.baseUrl = "http://127.0.0.1:1/"; // nothing listens there
        api.getWeather("1000001", callback);
        Object[] error = next("weather");
        // A connection that never opens has no HTTP status, and the callback receives -1 in its
        // place.
        assertEquals(-1, error[1]);
        assertEquals(ResultCodes.ERROR_NETWORK, error[2]); // PinpointWeatherInformationActivity's "cloud error" message
    }
}
