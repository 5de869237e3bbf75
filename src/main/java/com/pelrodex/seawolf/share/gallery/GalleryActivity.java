/*
 * Shows a grid of downsampled thumbnails for the files in a folder on external storage named by
 * the app_name string. Tapping one finishes with RESULT_OK and that file's absolute path under the
 * SEAWOLF_PICTURE extra. The same File array backs the adapter, and the click listener reads it
 * back by position.
 */
package com.pelrodex.seawolf.share.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelrodex.seawolf.R;

import java.io.File;

/**
 * Lists the pictures saved in the SeaWolf folder and answers the one picked as SEAWOLF_PICTURE
 */
public class GalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        File[] pictures = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)).listFiles();
        // listFiles gives null when the folder is missing or can't be read; the empty array then
        // yields an empty grid instead of a crash.
        if (pictures == null) pictures = new File[0];
        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        // Layout id 0 is never used, since getView builds its own ImageView.
        grid.setAdapter(new ArrayAdapter<File>(this, 0, pictures) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView thumbnail = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at an eighth of each side: a 4000x3000 photo becomes 500x375, which is
                // 1/64 of the pixels.
                options.inSampleSize = 8;
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getAbsolutePath(), options));
                thumbnail.setAdjustViewBounds(true);
                return thumbnail;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("SEAWOLF_PICTURE", ((File) parent.getItemAtPosition(position)).getAbsolutePath()));
                finish();
            }
        });
    }
}
