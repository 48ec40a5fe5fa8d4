package com.alvavia.models.api.response;

/**
 * A model which list history model are built of.
 */
public class GraphValue {

    /**
     * An actual value
     */
    public int v;
    /**
     * Time when value was recorded
     */
    public long d;

    /**
     * @param value measured value
     * @param x time
     */
    public GraphValue(int value, long x) {
        this.v = value;
        this.d = x;
    }

    public GraphValue(int value, long x, int nVal){
        this.v = value;
        this.d = x;
        this.f = nVal;
    }

    /**
     * Stays null unless the three-argument constructor is used; there is no setter for it.
     */
    private Integer f;

    public Integer getF(){
        return f;
    }

    /**
     * Returns the int v widened to double; setV still takes only int.
     */
    public double getV() {
        return v;
    }

    public void setV(int v) {
        this.v = v;
    }

    public long getD() {
        return d;
    }

    public void setD(long x) {
        this.d = x;
    }
}
