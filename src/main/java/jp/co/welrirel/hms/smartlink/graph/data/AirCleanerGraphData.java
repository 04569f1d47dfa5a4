/*
 * Gson model for one day of air cleaner data: a list of graph points plus PM2.5 and CADR maximum
 * and partition values. Temperature and humidity bounds come from EnvironmentRange. Fields start
 * as 0 and an empty list, which they keep when the JSON omits a key.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AirCleanerGraphData extends EnvironmentRange {

    @SerializedName("air_cleaner_graph_list")
    private ArrayList<AirCleanerGraphPoint> points = new ArrayList<AirCleanerGraphPoint>();

    @SerializedName("max_pm25")
    private int maxPm25 = 0;

    @SerializedName("partition_pm25")
    private int partitionPm25 = 0;

    @SerializedName("max_cadr")
    private int maxCadr = 0;

    @SerializedName("partition_cadr")
    private int partitionCadr = 0;



    public void addPoint(AirCleanerGraphPoint point) {
        points.add(point);
    }

    /**
     * Returns the live list, so changes by callers and by addPoint show in the same object.
     * GraphFragment reads the first 96 entries.
     */
    public ArrayList<AirCleanerGraphPoint> getPoints() {
        return points;
    }


    public int getMaxCadr() {
        return maxCadr;
    }

    public int getMaxPm25() {
        return maxPm25;
    }

    public int getPartitionCadr() {
        return partitionCadr;
    }

    public int getPartitionPm25() {
        return partitionPm25;
    }

    public void setMaxCadr(int maxCadr) {
        this.maxCadr = maxCadr;
    }

    public void setMaxPm25(int maxPm25) {
        this.maxPm25 = maxPm25;
    }

    public void setPartitionCadr(int partitionCadr) {
        this.partitionCadr = partitionCadr;
    }

    public void setPartitionPm25(int partitionPm25) {
        this.partitionPm25 = partitionPm25;
    }
}
