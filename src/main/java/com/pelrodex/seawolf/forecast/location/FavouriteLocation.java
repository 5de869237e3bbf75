/*
 * Holds a saved place's display name, a row id, a location id, a GMT offset and an attached
 * current-weather object, and lets Android pass all of them between components as a Parcel.
 * writeToParcel writes the name, id, location id, weather and offset in that order. The Parcel
 * constructor reads them back in the same order, so any field added or reordered must change in
 * both places together.
 */
package com.pelrodex.seawolf.forecast.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrodex.seawolf.forecast.FavouriteCurrentWeather;

public class FavouriteLocation implements Parcelable
{
    private static final String TAG = FavouriteLocation.class.getSimpleName();
    protected String locationName;
    protected long id;
    protected long locationID;
    private FavouriteCurrentWeather favouriteCurrentWeather;


    private int gmtOffset;

	public FavouriteLocation()
	{
		locationName = "";
	}

	/**
	 * The int id is widened to long. The weather stays null and the offset stays 0 until their
	 * setters are called.
	 */
	public FavouriteLocation(int id, String place, long locationID)
	{
		locationName = "";
		this.id = id;
		this.locationName = place;
		this.locationID = locationID;
	}

    /**
     * Must mirror writeToParcel field for field. If a null weather object was written,
     * readParcelable gives null back.
     */
    public FavouriteLocation(Parcel source)
    {
        locationName = source.readString();
        id = source.readLong();
        locationID = source.readLong();
        favouriteCurrentWeather = source.readParcelable(FavouriteCurrentWeather.class.getClassLoader());
        gmtOffset = source.readInt();
    }

	public String getLocationName()
	{
		return locationName;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}




	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setLocationId(long id)
	{
		locationID = id;
	}

	public long getLocationId()
	{
		return locationID;
	}

    public void setFavouriteCurrentWeather(FavouriteCurrentWeather favouriteCurrentWeather)
    {
        this.favouriteCurrentWeather = favouriteCurrentWeather;
    }

    public FavouriteCurrentWeather getFavouriteCurrentWeather()
    {
        return favouriteCurrentWeather;
    }

    /**
     * A result of 0 tells Android that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(locationName);
        dest.writeLong(id);
        dest.writeLong(locationID);
        dest.writeParcelable(favouriteCurrentWeather, 0);
        dest.writeInt(gmtOffset);
    }

    /**
     * Android looks up this static field by name to rebuild objects from a Parcel, through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<FavouriteLocation> CREATOR = new Parcelable.Creator<FavouriteLocation>()
    {
        public FavouriteLocation createFromParcel(Parcel in)
        {
            return new FavouriteLocation(in);
        }

        public FavouriteLocation[] newArray(int size)
        {
            return new FavouriteLocation[size];
        }
    };

    public void setGMTOffset(int gmtOffset)
    {
        this.gmtOffset = gmtOffset;
    }

    public int getGMTOffset()
    {
        return gmtOffset;
    }
}
