/*
 * Base for the graph data classes, holding the day's minimum and maximum temperature and humidity.
 * Each value is 0.0 until set, and the four setters write the same four fields the getters read.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

import com.google.gson.annotations.SerializedName;

public class EnvironmentRange {

    //温湿度のMax/Min
    @SerializedName("min_temp")
    private float minTemp = (float) 0.0;

    @SerializedName("max_temp")
    private float maxTemp = (float) 0.0;

    @SerializedName("min_hum")
    private float minHum = (float) 0.0;

    @SerializedName("max_hum")
    private float maxHum = (float) 0.0;


    public float getMaxHum() {
        return maxHum;
    }

    public float getMaxTemp() {
        return maxTemp;
    }

    public float getMinHum() {
        return minHum;
    }

    public float getMinTemp() {
        return minTemp;
    }

    public void setMaxHumidity(float maxHum) {
        this.maxHum = maxHum;
    }

    public void setMaxTemperature(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    public void setMinHumidity(float minHum) {
        this.minHum = minHum;
    }

    public void setMinTemperature(float minTemp) {
        this.minTemp = minTemp;
    }
}
