package jp.co.welrirel.hms.smartlink.graph.data;

public class EnvironmentRange {

    //温湿度のMax/Min
    @d.b.c.y.c_2("min_temp")
    private float minTemp = (float) 0.0;

    @d.b.c.y.c_2("max_temp")
    private float maxTemp = (float) 0.0;

    @d.b.c.y.c_2("min_hum")
    private float minHum = (float) 0.0;

    @d.b.c.y.c_2("max_hum")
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

    public void setMaxHum(float maxHum) {
        this.maxHum = maxHum;
    }

    public void setMaxTemp(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    public void setMinHum(float minHum) {
        this.minHum = minHum;
    }

    public void setMinTemp(float minTemp) {
        this.minTemp = minTemp;
    }
}
