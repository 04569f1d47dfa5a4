/*
 * One air cleaner graph point: four pollutant levels, a status and a temperature on top of the
 * readings in SensorReading. When status is 1, the level getters and the current and max readings
 * return -1000, the marker GraphFragment skips as a gap. The min reading, temperature and status
 * are still returned as stored.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

public class AirCleanerGraphPoint extends SensorReading {

    private int dustLevel = 0;
    private int odorLevel = 0;
    private int pollenLevel = 0;
    private int smokeLevel = 0;
    private int status = 0;
    private float temperature = 0;

    /**
     * Status 1 is the only value treated as invalid.
     */
    private boolean isInvalid() {
        return 1 == status;
    }


    @Override
    public float getCurrentReading() {
        if(isInvalid()) {
            return -1000;
        }
        return currentReading;
    }


    @Override
    public float getMaxReading() {
        if(isInvalid()) {
            return -1000;
        }
        return maxReading;
    }


    public float getTemperature() {
        return temperature;
    }

    public int getStatus() {
        return status;
    }

    public int getSmokeLevel() {
        if(isInvalid()) {
            return -1000;
        }
        return smokeLevel;
    }

    public int getDustLevel() {
        if(isInvalid()) {
            return -1000;
        }
        return dustLevel;
    }

    public int getPollenLevel() {
        if(isInvalid()) {
            return -1000;
        }
        return pollenLevel;
    }

    public int getOdorLevel() {
        if(isInvalid()) {
            return -1000;
        }
        return odorLevel;
    }


    public void setTemperature(float temp) {
        temperature = temp;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setSmokeLevel(int smoke) {
        smokeLevel = smoke;
    }
    public void setDustLevel(int dust) {
        dustLevel = dust;
    }

    public void setPollenLevel(int pollen) {
        pollenLevel = pollen;
    }
    /**
     * Clamps the odour level: 0 to 9 become 0, negatives become -1000, 500 and above become 500,
     * and 10 to 499 are kept. For example, 7 gives 0 and 650 gives 500.
     */
    public void setOdorLevel(int odor) {

        if( (0 <= odor) && (odor <= 9) ) {
            odor = 0;
        } else if(odor < 0){
            odor = -1000;
        } else if (500 <= odor) {
            // 500以上は500とする
            odorLevel = 500;
            return;
        }
        // その他はそのまま受け入れる
        odorLevel = odor;
    }

}
