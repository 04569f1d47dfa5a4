package jp.co.welrirel.hms.smartlink.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ECHONET Lite frame rules the LAN search rests on: the request it sends and the answers it accepts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // AppModel is not in the build yet
public class EchonetFrameTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void searchRequestIsAGetOfInstancesAndProductCodeToTheNodeProfile() {
        // built as NodeSearcher.start builds it
        EchonetFrame frame = new EchonetFrame((short) 0x0001);
        frame.setSource((byte) 0x05, (byte) 0xfe, (byte) 0x01);
        frame.setDestination((byte) 0x0e, (byte) 0xf0, (byte) 0x01);
        frame.setServiceCode((byte) 0x62);
        frame.setProperties(frame.createPropertyList());

        assertArrayEquals(bytes(0x10, 0x81, 0x00, 0x01, 0x05, 0xfe, 0x01, 0x0e, 0xf0, 0x01, 0x62, 0x02,
                0xd6, 0x00, 0x8c, 0x00), frame.encode());
    }

    @Test
    public void answerDecodesIntoSourceInstancesAndText() {
        EchonetFrame frame = new EchonetFrame((short) 0);
        int result = frame.decodeWithHeader(bytes(0x10, 0x81, 0x12, 0x34, 0x0e, 0xf0, 0x01, 0x05, 0xfe, 0x01, 0x72, 0x02,
                0xd6, 0x07, 0x02, 0x01, 0x30, 0x01, 0x01, 0x35, 0x01,
                0x8c, 0x07, 'H', 'W', '-', 'B', '0', '1', 0x00));

        assertEquals(0, result);
        assertEquals(0x1234, frame.transactionId);
        assertEquals("0ef001", frame.source.toString());
        EchonetMessage.ObjectCode[] objects = frame.properties[0].parseObjects();
        assertEquals(2, objects.length);
        assertEquals("013501", objects[1].toString());
        // zero bytes of a text property are dropped
        assertEquals("HW-B01", frame.properties[1].getText());
    }

    @Test
    public void framesThatAreNotEchonetLiteAreRefused() {
        EchonetFrame frame = new EchonetFrame((short) 0);
        // EHD1 with its top bit set, EHD2 other than 0x81 (format 2), and a frame cut short
        assertEquals(-1, frame.decodeWithHeader(bytes(0x90, 0x81, 0, 1, 0x0e, 0xf0, 0x01, 0x05, 0xfe, 0x01, 0x72, 0x00)));
        assertEquals(-1, frame.decodeWithHeader(bytes(0x10, 0x82, 0, 1, 0x0e, 0xf0, 0x01, 0x05, 0xfe, 0x01, 0x72, 0x00)));
        assertEquals(-1, frame.decodeWithHeader(bytes(0x10, 0x81, 0, 1, 0x0e, 0xf0, 0x01, 0x05, 0xfe, 0x01, 0x72, 0x01, 0x8c, 0x05, 'H')));
    }

    @Test
    public void instanceListCountIsBoundByItsData() {
        EchonetFrame frame = new EchonetFrame((short) 0);
        frame.decodeWithHeader(bytes(0x10, 0x81, 0, 1, 0x0e, 0xf0, 0x01, 0x05, 0xfe, 0x01, 0x72, 0x01,
                0xd6, 0x04, 0x05, 0x01, 0x30, 0x01));
        // the list claims five instances but holds one
        assertEquals(1, frame.properties[0].parseObjects().length);
    }
}
