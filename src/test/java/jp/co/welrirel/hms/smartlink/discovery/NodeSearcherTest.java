/*
 * Runs NodeSearcher against the adapters that AdapterStandIn serves and checks what it reports
 * through SearchCallback. Before each test, setUp starts AdapterStandIn and resets it, keeping the
 * first adapter for the test to configure. search() then starts a NodeSearcher with a fresh
 * Results and waits up to 20 seconds for onSearchEnded. Results collects ready appliances and
 * errors, and for an HW-B01 it queries the appliance's DeviceLink. Its list-writing callbacks and
 * byModel share the lock of the Results object, while onSearchEnded only counts down the latch.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import jp.co.welrirel.hms.smartlink.ApplianceInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AdapterStandIn;

/** The LAN search finds the adapter stand-ins, and the link of a found adapter talks to it. */
@RunWith(RobolectricTestRunner.class)
public class NodeSearcherTest {

    /** What the search reports, as ApplianceAddActivity receives it. */
    static class Results implements SearchCallback {
        /**
         * Appliances in the order onDeviceReady reported them, one per adapter that answered in
         * the first test.
         */
        final List<ApplianceInfo> ready = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        /**
         * A count of one, released by onSearchEnded, which is what search() waits on;
         * CountDownLatch needs no extra lock, so onSearchEnded is not synchronized.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * One string per HW-B01 reported: flash result, pairing status, registration state and
         * update result joined by spaces.
         */
        final List<String> linkResults = new ArrayList<>();

        /**
         * The four link calls below run while this lock is held, so byModel cannot read the lists
         * until they return.
         */
        @Override public synchronized void onDeviceReady(ApplianceInfo device) {
            ready.add(device);
            // Only the first adapter's model is queried; the second adapter is set to HW-A01, so
            // its link is never touched.
            if (device.deviceLink.getModel().equals("HW-B01")) {
                // the link of the found adapter, used while the search still runs
                DeviceLink link = device.deviceLink;
                linkResults.add(link.requestFlashLed() + " " + link.getPairingStatus() + " "
                        + link.getRegistrationState() + " " + link.update());
            }
        }
        @Override public synchronized void onSearchError(int err) { errors.add(err); }
        @Override public void onSearchEnded() { ended.countDown(); }

        synchronized ApplianceInfo byModel(String model) {
            for (ApplianceInfo a : ready) {
                if (model.equals(a.modelCode)) {
                    return a;
                }
            }
            // Returns the first match by modelCode; with none, the test fails and the message
            // gives how many appliances did arrive.
            throw new AssertionError(model + " not found in " + ready.size());
        }
    }

    private AdapterStandIn.Adapter first;

    @Before
    public void setUp() throws Exception {
        AdapterStandIn.start();
        // reset hands back the first adapter, and each test changes its fields before starting a
        // search.
        first = AdapterStandIn.reset();
    }

    private Results search() throws Exception {
        Results results = new Results();
        new NodeSearcher().start(results);
        // Fails the test if the search has not ended within 20 s, instead of blocking forever.
        assertTrue(results.ended.await(20, TimeUnit.SECONDS));
        return results;
    }

    @Test
    public void searchListsEveryAdapterWithModelMacAndCountry() throws Exception {
        // These three values are what linkResults must echo back through the HW-B01 link.
        first.pairingStatus = 2;
        first.registrationState = 1;
        first.updateResult = 102;
        AdapterStandIn.Adapter second = AdapterStandIn.adapter(1);
        second.model = "HW-A01";
        second.cloudKey = "BOX0002";
        second.macAddress = new byte[] {0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
        second.addAppliance(0x01, 0x35, "KI-LX75").countryCode = "ID";

        Results results = search();

        assertEquals(2, results.ready.size());
        ApplianceInfo aircon = results.byModel("AY-J22H");
        assertEquals("AIR_CON", aircon.deviceClass);
        assertEquals("TH", aircon.countryCode);
        assertEquals("BOX0001", aircon.serialNumber.getBoxId());
        assertEquals("00-11-22-33-44-55", aircon.nodeId.toString());
        assertEquals("1.0.0", aircon.rawData);
        assertEquals("2017", aircon.lastUpdate);
        ApplianceInfo cleaner = results.byModel("KI-LX75");
        assertEquals("AIR_CLEANER", cleaner.deviceClass);
        assertEquals("ID", cleaner.countryCode);
        assertEquals("BOX0002", cleaner.serialNumber.getBoxId());
        assertEquals("0a-0b-0c-0d-0e-0f", cleaner.nodeId.toString());
        assertEquals("HW-A01", cleaner.deviceLink.getModel());

        // LED flashed, pairing status 2, registered, the update refused with the adapter's code 102
        assertEquals("[0 2 1 " + (0x10000 | 102) + "]", results.linkResults.toString());
        assertEquals(1, first.ledFlashes);
        assertEquals(1, first.updates);
    }

    @Test
    public void noAnswerEndsTheSearchWithNothingFound() throws Exception {
        first.silent = true;

        Results results = search();

        assertTrue(results.ready.isEmpty());
        // An adapter that never answers is not an error: the search still ends, with no
        // onSearchError call.
        assertTrue(results.errors.isEmpty());
    }

    @Test
    public void linkToAnAdapterThatStopsAnsweringTimesOut() throws Exception {
        // A link built directly from the adapter's address and port 8765, without a search, to
        // check the request path on its own.
        DeviceLink link = new DeviceLink(first.address, 8765, "HW-B01", null);
        DeviceLink.DeviceInfo info = new DeviceLink.DeviceInfo();
        // 0 means the request succeeded and info was filled in.
        assertEquals(0, link.requestDeviceInfo(info));
        assertEquals("BOX0001", new String(info.cloudKey, "US-ASCII"));

        first.silent = true;
        // The same link, once the adapter is silent, gets -2 instead of hanging.
        assertEquals(-2, link.requestFlashLed());
    }
}
