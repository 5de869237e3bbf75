/*
 * A daily forecast entry that adds four temperatures, for day, night, evening and morning, to the
 * fields of ForecastLocation, each with a plain getter and setter.
 */
package com.pelrodex.seawolf.forecast.location;

/**
 * A daily forecast, with the temperatures of the parts of the day
 */
public class DailyForecastLocation extends ForecastLocation {

    private double tempDay;
    private double tempNight;
    private double tempEve;
    private double tempMorn;

    public double getTempDay() {
        return tempDay;
    }

    public void setTempDay(double tempDay) {
        this.tempDay = tempDay;
    }

    public double getTempNight() {
        return tempNight;
    }

    public void setTempNight(double tempNight) {
        this.tempNight = tempNight;
    }

    public double getTempEve() {
        return tempEve;
    }

    public void setTempEve(double tempEve) {
        this.tempEve = tempEve;
    }

    public double getTempMorn() {
        return tempMorn;
    }

    public void setTempMorn(double tempMorn) {
        this.tempMorn = tempMorn;
    }
}
