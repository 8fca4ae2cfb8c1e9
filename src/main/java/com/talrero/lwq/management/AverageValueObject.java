/*
 * Keeps a mean together with the count of samples behind it, so that partial averages can be
 * merged by weight.
 */
package com.talrero.lwq.management;

public class AverageValueObject {
    private double average = 0.0;
    private long count = 0;

    public AverageValueObject(){
    }

    public AverageValueObject(double _average, long _count){
        average = _average;
        count = _count;
    }

    public void setAverage(double value) {
        average = value;
    }
    public double getAverage() {
        return average;
    }

    public void setCount(long value) {
        count = value;
    }
    public long getCount() {
        return count;
    }

    /**
     * Weights each mean by its count, so 2.0 over 3 samples merged with 5.0 over 1 gives 11.0 over
     * 4, an average of 2.75.
     */
    public synchronized void combine(AverageValueObject object) {
        double curTotal = object.getAverage() * object.getCount();
        curTotal  = curTotal + (getAverage() * getCount());
        count = object.getCount() + getCount();
        // When both counts are zero, the average stays at 0.0 rather than dividing by zero.
        if(count == 0) {
            average = 0.0;
        } else {
            average = (curTotal / count);
        }
    }
}
