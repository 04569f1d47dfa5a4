/*
 * Gson model for one day of air conditioner data: a list of points with power and room readings,
 * the maximum and partition power values, and the temperature and humidity bounds from
 * EnvironmentRange.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AirConGraphData extends EnvironmentRange {

    @SerializedName("air_con_graph_list")
    private ArrayList<AirConGraphPoint> points = new ArrayList<AirConGraphPoint>();

    @SerializedName("max_power")
    private int maxPower = 0;

    @SerializedName("partition_power")
    private int partitionPower = 0;


    public void addPoint(AirConGraphPoint point) {
        points.add(point);
    }

    /**
     * Returns the live list that addPoint appends to.
     */
    public ArrayList<AirConGraphPoint> getPoints(){
        return points;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public int getPartitionPower() {
        return partitionPower;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setPartitionPower(int partitionPower) {
        this.partitionPower = partitionPower;
    }
}
