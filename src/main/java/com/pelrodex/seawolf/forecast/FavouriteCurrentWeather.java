package com.pelrodex.seawolf.forecast;

import android.animation.ObjectAnimator;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * Class for storing current weather data
 */
public class FavouriteCurrentWeather implements Parcelable {
    public static final Creator<FavouriteCurrentWeather> CREATOR = new Creator<FavouriteCurrentWeather>() {
        @Override
        public FavouriteCurrentWeather createFromParcel(Parcel source) {
            return new FavouriteCurrentWeather(source);
        }

        @Override
        public FavouriteCurrentWeather[] newArray(int size) {
            return new FavouriteCurrentWeather[size];
        }
    };
    private String locationName;
    private double lat;
    private double lon;
    private double temp;
    private double pressure;
    private int humidity;
    private String main;
    private String description;
    private String icon = "0"; // defaults to "0"
    private long sunrise;
    private long sunset;
    private long locationID;
    private int degreeByUrl;
    private double speed;
    private double gust;


    public FavouriteCurrentWeather() {

    }


    public FavouriteCurrentWeather(long locationId, String locationName, double latitude,
                                   double longitude, double temperature, double pressure, int humidity,
                                   String main, String description, String iconUrlString, long sunrise,
                                   long sunset, int degree, double windSpeed, double gustSpeed) {

        this.locationID = locationId;
        this.locationName = locationName;
        lat = latitude;
        lon = longitude;
        temp = temperature;
        this.pressure = pressure;
        this.humidity = humidity;
        this.main = main;
        this.description = description;
        this.icon = iconUrlString;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.degreeByUrl = degree;
        this.speed = windSpeed;
        this.gust = gustSpeed;
    }

    /**
     * Recreating FavouriteCurrentWeather object from a parcel
     * Note: The order of reading the string, double, int, etc. from parcel should be the same they are written
     *
     * @param source : parcel to read the data from
     */
    public FavouriteCurrentWeather(Parcel source) {
        locationID = source.readLong();
        locationName = source.readString();
        lat = source.readDouble();
        lon = source.readDouble();
        temp = source.readDouble();
        pressure = source.readDouble();
        humidity = source.readInt();
        main = source.readString();
        description = source.readString();
        icon = source.readString();
        sunrise = source.readLong();
        sunset = source.readLong();
        degreeByUrl = source.readInt();
        speed = source.readDouble();
        gust = source.readDouble();
    }

    public long getLocationId() {
        return locationID;
    }

    public void setLocationId(long locationId) {
        this.locationID = locationId;
    }

    // return wind speed for the locationID
    public double getWindSpeed() {
        return speed;
    }

    public double getGustSpeed() {
        return gust;
    }

    public String getLocationName() {
        return locationName;
    }

    // return temperature for the locationID
    public double getTemp() {
        return temp;
    }

    // return pressure for the locationID
    public double getPressure() {
        return pressure;
    }

    // return humidity for the locationID
    public int getHumidity() {
        return humidity;
    }

    // return weatherMain for the locationID
    public String getMain() {
        return main;
    }

    // return weatherDescription for locationID
    public String getDescription() {
        return description;
    }


    /**
     * @return icon id string for the forecast image (used to load the image)
     */
    public String getIcon() {
        return icon;
    }

    // return sunrise time for the locationID
    public long getSunrise() {
        return sunrise;
    }

    // return sunset time for the locationID
    public long getSunset() {
        return sunset;
    }


    /**
     * returns degree for direction of wind
     *
     * @return degree
     */
    public int getDegreeByUrl() {
        return degreeByUrl;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setMain(String main) {
        this.main = main;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public void setDegreeByUrl(int degree) {
        degreeByUrl = degree;
    }

    public void setWindSpeed(double windSpeed) {
        speed = windSpeed;
    }

    public void setGustSpeed(double gustSpeed) {
        gust = gustSpeed;
    }

    /**
     * Animate the rotation of wind direction image to the degree returned by URL, or back to 0
     *
     * @param resetToZero   reset image to 0 degree
     * @param toRotateView  imageView to be rotated
     * @param shouldAnimate whether animation is to be done or not
     */
    public void startWindArrowAnimation(boolean resetToZero, ImageView toRotateView, boolean shouldAnimate) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(toRotateView, "rotation",
                (resetToZero ? 0.0f : (float) getDegreeByUrl()));
        objectAnimator.setDuration((!resetToZero && shouldAnimate ? 1000 : 0));
        objectAnimator.start();
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Write stuff to parcel
     *
     * @param dest  : object to where parcelable data is written
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.locationID);
        dest.writeString(this.locationName);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeDouble(this.temp);
        dest.writeDouble(this.pressure);
        dest.writeInt(this.humidity);
        dest.writeString(this.main);
        dest.writeString(this.description);
        dest.writeString(this.icon);
        dest.writeLong(this.sunrise);
        dest.writeLong(this.sunset);
        dest.writeInt(this.degreeByUrl);
        dest.writeDouble(this.speed);
        dest.writeDouble(this.gust);
    }
}
