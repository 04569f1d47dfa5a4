/*
 * Holds a notice's display window and title as strings, converts between Date and the "yyyy/MM/dd
 * HH:mm" and "yyyy/MM/dd" text forms, and travels through an Android Parcel. isInPeriodString and
 * isInPeriod parse the stored start and end strings on every call and test a target time against
 * them, counting both ends as inside.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class InformationInfo implements Parcelable {
    private String startDate;
    private String endDate;
    private String title; // 情報のタイトル

    // datePattern: "yyyy/MM/dd HH:mm"
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    // datePattern: "yyyy/MM/dd"
    public SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy/MM/dd");


    /* コンストラクタ */
    public InformationInfo(){
    }

    /**
     * Reads fields in the order writeToParcel writes them: start, end, title. The formatters are
     * not parceled; their field initializers create them anew before this body runs.
     */
    protected InformationInfo(Parcel in) {
        startDate = in.readString();
        endDate = in.readString();
        title = in.readString();

    }

    /**
     * コンストラクタ
     * @param startDate 情報表示の開始日時
     * @param endDate   情報表示の終了日時
     * @param title     情報のタイトル
     */
    public InformationInfo(String startDate, String endDate, String title) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.title = title;
    }

    /* "yyyy/MM/dd HH:mm" 形式でDateをformatする */
    public String formatDateTime(Date date) {
        // SimpleDateFormat is not thread-safe, and these formatters are per-instance public
        // fields, so concurrent use of one object needs outside synchronization.
        return dateTimeFormat.format(date);
    }

    /* "yyyy/MM/dd HH:mm" 形式の時間をDate型に変換する */
    public Date parseDateTime(String strDate) {

        // The regex checks only digit counts and separators, and any other shape returns null at
        // once. SimpleDateFormat, lenient by default, then parses what passes, and a
        // ParseException also yields null.
        boolean isDate = Pattern.compile("^[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}$").matcher(strDate).find();
        if(!isDate) {

            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "changeDayFormat " +
                        " Don't match pattern date of regular expression. " +
                        " date:" + strDate);
            }
            return null;
        }

        try {
            return dateTimeFormat.parse(strDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /* "yyyy/MM/dd" 形式でDateをformatする */
    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /* "yyyy/MM/dd" 形式の日付をDate型に変換する */
    public Date parseDate(String strDate) {

        // Applies the same two-stage check as parseDateTime to the date-only form. A mismatch or
        // parse failure gives null.
        boolean isDate = Pattern.compile("^[0-9]{4}/[0-9]{2}/[0-9]{2}$").matcher(strDate).find();
        if(!isDate) {
            if (DebugLog.traceEnabled) {
                DebugLog.logDebug(getClass(), "changeDayFormat " +
                        " Don't match pattern day of regular expression. " +
                        " day:" + strDate);
            }
            return null;
        }

        try {
            return dateFormat.parse(strDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep the field order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(title);

    }

    public String getEndDate() {
        return endDate;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * 日時が情報表示の設定期間か
     *
     * @param strDate 日時 (datePattern: "yyyy/MM/dd HH:mm" )
     * @return 情報表示の設定期間の場合は true, 設定期間外の場合は、false.
     */
    public boolean isInPeriodString(String strDate) {
        // A string that does not match the date-time pattern counts as outside the period.
        Date targetDate = parseDateTime(strDate);
        if (targetDate == null) {
            return false;
        }

        return isInPeriod(targetDate);
    }

    public boolean isInPeriod(Date targetDate) {
        boolean isInPeriod = false;


        // Missing bounds mean there is no period, so the answer is false without any parsing.
        if (startDate == null || endDate == null) {
            if (DebugLog.debugEnabled) {
                DebugLog.logInfo(getClass(), "isSpecifiedPeriod " + " InformationInfo is nothing. "
                        + " startDate:" + startDate
                        + ", endDate:" + endDate);
            }
            return false;
        }

        Date start = parseDateTime(startDate);
        Date end = parseDateTime(endDate);


        // A bound that fails to parse leaves isInPeriod false. Otherwise the test is start ≤
        // target ≤ end, so a target equal to either bound counts as inside.
        if (start != null && end != null && targetDate != null) {
            if (!start.after(targetDate) && !end.before(targetDate)) {
                isInPeriod = true;
            } else {
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "isSpecifiedPeriod " + " Outside the specified period to show Information. "
                            + " startDate:" + startDate
                            + ", endDate:" + endDate
                            + ", targetDate:" + targetDate.toString());
                }
            }
        }

        return isInPeriod;

    }

    public static final Parcelable.Creator<InformationInfo> CREATOR = new Parcelable.Creator<InformationInfo>() {
        @Override
        public InformationInfo createFromParcel(Parcel in) {
            return new InformationInfo(in);
        }

        @Override
        public InformationInfo[] newArray(int size) {
            return new InformationInfo[size];
        }
    };
}
