/*
 * Checks getRemainPercent of a FILTER item from its life in hours, the hours used and the factor
 * passed third to the constructor.
 */
package jp.co.welrirel.hms.smartlink.maintenance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The remaining share of a maintenance part that the screen's list and pie chart show. */
public class MaintenanceItemTest {
    @Test
    public void remainingPercentFollowsFilterUsageAndStopsAtZero() {
        MaintenanceItem filter = new MaintenanceItem(MaintenanceItem.MaintenanceType.FILTER, "filter", 1.0f);
        filter.setFilterUsage(1000, 250);
        // Worked: 250 of 1000 hours used leaves 75.
        assertEquals(75, filter.getRemainPercent());

        filter.setFilterUsage(1000, 1200);
        // Usage beyond the life gives 0, not a negative share.
        assertEquals(0, filter.getRemainPercent());

        MaintenanceItem shortLife = new MaintenanceItem(MaintenanceItem.MaintenanceType.FILTER, "filter", 0.5f);
        shortLife.setFilterUsage(1000, 750);
        // With factor 0.5 the same kind of usage gives 50, where the 1.0 item's pattern would give
        // 25.
        assertEquals(50, shortLife.getRemainPercent());
    }
}
