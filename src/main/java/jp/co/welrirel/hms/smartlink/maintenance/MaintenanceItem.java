/*
 * Represents one maintenance entry and turns filter usage counts into a remaining percentage. The
 * nested MaintenanceType enum holds the sort order, display resource ids and a period value, and
 * the getters pass those through. setFilterUsage stores the totals and recomputes the cached
 * percent, so getRemainPercent returns 0 until it has been called. MaintenanceComparator sorts
 * items by their type's order.
 */
package jp.co.welrirel.hms.smartlink.maintenance;

import java.util.Comparator;

import jp.co.welrirel.hms.smartlink.asean.R;

public class MaintenanceItem {
	public enum MaintenanceType {
		FILTER(
			/*order*/ 0,
			R.string.ls_aircon_maintenance_unit_cleaning,
			R.drawable.ic_asean_maintenance,
			R.string.ls_aircon_maintenance_unit_description,
			45
		);

		private final int order;
		private final int nameResId;
		private final int iconResId;
		private final int descriptionResId;
		private final int period;

		MaintenanceType(int order, int nameResId, int iconResId, int descriptionResId, int period) {
			this.order = order;
			this.nameResId = nameResId;
			this.iconResId = iconResId;
			this.descriptionResId = descriptionResId;
			this.period = period;
		}
	}

	public static class MaintenanceComparator implements Comparator<MaintenanceItem> {
		@Override
		public int compare(MaintenanceItem item1, MaintenanceItem item2) {
			// Equal orders return 0, so items of the same type keep their relative order under a
			// stable sort.
			if (item1.type.order == item2.type.order)
				return 0;
			return ((item1.type.order < item2.type.order) ? -1 : 1);
		}
	}

	/**
	 * Each type-based getter dereferences this, so a null type passed to the constructor fails
	 * there.
	 */
	private MaintenanceType type;
	private String name = "unknown";
	private float ratio = 1.0f;

	private int total;
	private int done;
	private int percent;

	public MaintenanceItem(MaintenanceType type, String name, float ratio) {
		this.type = type;
		this.name = name;
		this.ratio = ratio;
	}

	private void recalculatePercent() {
		// When done exceeds total, the remainder is clamped to 0 so the percent never goes below
		// zero.
		int remaining = total - done;

		if (remaining < 0)
			remaining = 0;

		// The ratio scales the full amount before dividing. For example, total 1000 with ratio 0.5
		// gives base 500, and 300 remaining then yields 60.
		int base = (int)((float)total * ratio);
		// A total of 0, or a ratio small enough to truncate the base to 0, would divide by zero,
		// so the percent is forced to 0.
		if (base == 0) {
			percent = 0;
			return;
		}

		// Integer division truncates. For example, 600 remaining out of base 1000 gives 60, and
		// 601 also gives 60. If the ratio is below 1, the result can exceed 100.
		percent = (remaining * 100) / base;
	}

	public MaintenanceType getType() {
		return type;
	}

	public int getComment() {
		return type.descriptionResId;
	}

	public int getIconResId() {
		return type.iconResId;
	}

	public int getKindNameResId() {
		return type.nameResId;
	}

	public int getRemainPercent() {
		return percent;
	}

	/**
	 * Returns the type's period, which is 45 for FILTER.
	 */
	public int getResetCode() {
		return type.period;
	}

    public String getTypeName() {
        return name;
    }

	public void setFilterUsage(int total, int done) {
		this.total = total;
		this.done = done;

		recalculatePercent();
	}
}
