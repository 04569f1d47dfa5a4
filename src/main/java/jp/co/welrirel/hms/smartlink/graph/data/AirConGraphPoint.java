/*
 * Air conditioner graph point that adds power, room temperature and room humidity to a
 * SensorReading. Unlike the air cleaner point, no value here is replaced by -1000.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

public class AirConGraphPoint extends SensorReading {

    private int power = 0;
    private float roomTemp = 0;
    private float roomHumidity = 0;

    public int getPower() {
        return power;
    }

    public float getRoomHumidity() {
        return roomHumidity;
    }

    public float getRoomTemp() {
        return roomTemp;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setRoomHumidity(float humidity){
        roomHumidity = humidity;
    }

    public void setRoomTemp(float temp){
        roomTemp = temp;
    }
}
