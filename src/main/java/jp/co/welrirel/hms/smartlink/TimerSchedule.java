/*
 * Parcelable timer entry that adds an hour and a minute to the data inherited from
 * InformationInfo. writeToParcel writes the parent's data first and then hours and minutes, and
 * the Parcel constructor reads them back in that same order, so both sides must change together.
 * The date helpers only delegate to the parent's formatDate and parseDate.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TimerSchedule extends InformationInfo {
    /**
     * Android rebuilds instances from a Parcel through this static CREATOR.
     */
    public static final Creator<TimerSchedule> CREATOR = new Creator<TimerSchedule>() {
        @Override
        public TimerSchedule createFromParcel(Parcel source) {
            return new TimerSchedule(source);
        }

        @Override
        public TimerSchedule[] newArray(int size) {
            return new TimerSchedule[size];
        }
    };
    private int hours;
    private int minutes;

    /**
     * Leaves hours and minutes at 0.
     */
    public TimerSchedule() {}

    public TimerSchedule(int hours, int minutes, String textO, String textP, String setting) {
        super(textO, textP, setting);
        this.hours = hours;
        this.minutes = minutes;
    }

    protected TimerSchedule(Parcel in) {
        super(in);
        this.hours = in.readInt();
        this.minutes = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getHours() {
        return hours;
    }

    /** お知らせの本文(タイトル) */
    public String getMessage() {
        return getTitle();
    }

    public String formatYmd(Date date) {
        return formatDate(date);
    }

    public Date parseYmd(String strDate) {
        return parseDate(strDate);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.hours);
        dest.writeInt(this.minutes);
    }
}
