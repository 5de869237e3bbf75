/*
 * Gives a view pager one ForecastFragment for each favourite location, all using the same
 * three-hour or daily choice. FragmentStatePagerAdapter calls getItem to rebuild pages it has
 * released.
 */
package com.pelrodex.seawolf.forecast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelrodex.seawolf.forecast.location.FavouriteLocation;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.Vector;

public class ForecastLocationPagerAdapter extends FragmentStatePagerAdapter {
	private Vector<FavouriteLocation> favouriteLocations;
	private boolean isThreeHForecast;

	public ForecastLocationPagerAdapter(FragmentManager fm, Vector<FavouriteLocation> favouriteLocations, boolean isThreeHForecast) {
		super(fm);
		this.favouriteLocations = favouriteLocations;
		this.isThreeHForecast = isThreeHForecast;
	}

	@Override
	public Fragment getItem(int i) {
		// The page index is also the location mode and the position sent to the fragment. Index 0
		// gets LOCAL, and index 2 gets FOREIGN with position 2.
		return ForecastFragment.newInstance(favouriteLocations.get(i), isThreeHForecast, ((i==0) ? WindManager.LocationMode.LOCAL : WindManager.LocationMode.FOREIGN), i);
	}

	@Override
	public int getCount() {
		// Pages and titles are read from the stored vector, which is kept by reference.
		return favouriteLocations.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return favouriteLocations.get(position).getLocationName();
	}

}
