/*
 * A 3-hourly forecast entry that adds a text form of its time and a single temperature to
 * ForecastLocation's fields.
 */
package com.pelrodex.seawolf.forecast.location;

/**
 * A 3-hourly forecast
 */
public class ThreeHForecastLocation extends ForecastLocation {

    private String dtTxt;
    private double temp;

    public String getDtTxt() {
        return dtTxt;
    }

    public void setDtTxt(String dtTxt) {
        this.dtTxt = dtTxt;
    }

    public double getTemp() {
        return temp;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }
}
