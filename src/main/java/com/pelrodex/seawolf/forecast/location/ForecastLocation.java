/*
 * Abstract base of the forecast entries, extending FavouriteLocation so each entry also carries
 * its place's data. It adds the weather of one forecast time as plain fields with setters and, for
 * all but weatherID, getters, none of which check their values. timestamp and dt are kept apart:
 * the first is when the forecast was asked for and the second the time it is for. The subclasses
 * add the temperatures that differ between 3-hourly and daily forecasts.
 */
package com.pelrodex.seawolf.forecast.location;

/**
 * A forecast of a place for one time: when it was asked (timestamp), the time it is for (dt) and its weather
 */
public abstract class ForecastLocation extends FavouriteLocation {

    /**
     * All fields are primitives or strings, so an entry whose fields were never set reads 0 for
     * the numbers and null for the strings.
     */
    private long timestamp;
    private long dt;
    private double tempMin;
    private double tempMax;
    private double pressure;
    private int humidity;
    /**
     * Has a setter but no getter here.
     */
    private int weatherID;
    private String weatherMain;
    private String weatherDescription;
    private String weatherIcon;
    private double speed;
    private int deg;
    private float cloud;
    private float snow;
    private float rain;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long dt) {
        this.dt = dt;
    }

    public double getTempMin() {
        return tempMin;
    }

    public void setTempMin(double tempMin) {
        this.tempMin = tempMin;
    }

    public double getTempMax() {
        return tempMax;
    }

    public void setTempMax(double tempMax) {
        this.tempMax = tempMax;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setWeatherID(int weatherID) {
        this.weatherID = weatherID;
    }

    public String getWeatherMain() {
        return weatherMain;
    }

    public void setWeatherMain(String weatherMain) {
        this.weatherMain = weatherMain;
    }

    public String getWeatherDescription() {
        return weatherDescription;
    }

    public void setWeatherDescription(String weatherDescription) {
        this.weatherDescription = weatherDescription;
    }

    public String getWeatherIcon() {
        return weatherIcon;
    }

    public void setWeatherIcon(String weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getDeg() {
        return deg;
    }

    public void setDeg(int deg) {
        this.deg = deg;
    }

    public float getCloud() {
        return cloud;
    }

    public void setCloud(float cloud) {
        this.cloud = cloud;
    }

    public float getSnow() {
        return snow;
    }

    public void setSnow(float snow) {
        this.snow = snow;
    }

    public float getRain() {
        return rain;
    }

    public void setRain(float rain) {
        this.rain = rain;
    }
}
