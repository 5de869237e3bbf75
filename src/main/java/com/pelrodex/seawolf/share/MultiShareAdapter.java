/*
 * Builds the four rows of a share list, one per service, and on a click hands over to the matching
 * method of the ShareManager held by the hosting SeaWolfActivity. The services array gives each
 * row's label and the row's position chooses the method, so the two orders must agree.
 */
package com.pelrodex.seawolf.share;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrodex.seawolf.R;
import com.pelrodex.seawolf.SeaWolfActivity;

/**
 * The rows of the share dialog; each row shares the picture through its own service
 */
public class MultiShareAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * Index order is the contract with the switch in getView: 0 Facebook, 1 Twitter, 2 email, 3
     * WhatsApp.
     */
    private final String[] services;

    public MultiShareAdapter(Activity activity) {
        this.activity = activity;
        services = new String[]{"Facebook", "Twitter", activity.getString(R.string.email), "WhatsApp"};
    }

    @Override
    public int getCount() {
        return services.length;
    }

    @Override
    public Object getItem(int position) {
        return services[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The root of share_row must be a TextView, or this cast throws.
        TextView row = (TextView) activity.getLayoutInflater().inflate(R.layout.share_row, parent, false);
        row.setText(services[position]);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager is fetched on each click, and only a SeaWolfActivity host works
                // here; any other Activity makes this cast throw.
                ShareManager shareManager = ((SeaWolfActivity) activity).getShareManager();
                switch (position) {
                    case 0:
                        shareManager.facebookShare();
                        break;
                    case 1:
                        shareManager.twitterShare();
                        break;
                    case 2:
                        shareManager.emailShare();
                        break;
                    default:
                        shareManager.whatsAppShare();
                        break;
                }
            }
        });
        return row;
    }
}
