/*
 * Base reading with minimum, maximum and current float values, each 0.0 by default. Subclasses
 * read the protected fields directly and may override the getters; GraphFragment uses
 * getMinReading as each point's x position.
 */
package jp.co.welrirel.hms.smartlink.graph.data;

public class SensorReading {

    protected float minReading = (float) 0.0;
    protected float maxReading = (float) 0.0;
    protected float currentReading = (float) 0.0;

    public float getCurrentReading() {
        return currentReading;
    }

    public float getMinReading(){
        return minReading;
    }

    public float getMaxReading(){
        return maxReading;
    }

    public void setCurrentReading(float currentReading) {
        this.currentReading = currentReading;
    }

    public void setMinReading(float min){
        minReading = min;
    }

    public void setMaxReading(float max){
        maxReading = max;
    }

}
