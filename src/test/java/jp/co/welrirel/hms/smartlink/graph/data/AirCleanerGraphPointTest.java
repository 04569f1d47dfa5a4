/*
 * Checks how AirCleanerGraphPoint's setters shape what its getters return: odour readings are
 * bounded, and the status decides whether the dust and reading values count.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Rules of the air purifier's graph points that the graph pages plot. */
public class AirCleanerGraphPointTest {
    @Test
    public void odorLevelIsClampedAndLowReadingsCountAsNone() {
        AirCleanerGraphPoint point = new AirCleanerGraphPoint();
        // Worked: 5 reads back as 0, 120 is kept, 700 is capped at 500, and -3 becomes -1000, the
        // same value the next test gets for a missing reading.
        point.setOdorLevel(5);
        assertEquals(0, point.getOdorLevel());
        point.setOdorLevel(120);
        assertEquals(120, point.getOdorLevel());
        point.setOdorLevel(700);
        assertEquals(500, point.getOdorLevel());
        point.setOdorLevel(-3);
        assertEquals(-1000, point.getOdorLevel());
    }

    @Test
    public void readingsOfAStoppedSlotAreMissing() {
        AirCleanerGraphPoint point = new AirCleanerGraphPoint();
        point.setDustLevel(2);
        point.setCurrentReading(50);
        point.setMaxReading(24);
        // Status 1 makes the values set above read as -1000; after status 3 they read back
        // unchanged, so they are kept and the status only applies when they are read.
        point.setStatus(1);
        assertEquals(-1000, point.getDustLevel());
        assertEquals(-1000f, point.getCurrentReading(), 0f);
        assertEquals(-1000f, point.getMaxReading(), 0f);
        point.setStatus(3);
        assertEquals(2, point.getDustLevel());
        assertEquals(24f, point.getMaxReading(), 0f);
    }
}
