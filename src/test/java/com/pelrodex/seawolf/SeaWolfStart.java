package com.pelrodex.seawolf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts SeaWolf as Android does (the launcher intent), with the stand-in servers on the data of
 * stubs/stations.json: a location near Naples and compass readings facing south-west are played,
 * and what the compass shows is printed and drawn to target/compass.png.
 * Run it with: mvn test -Dtest=SeaWolfStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeaWolfStart {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        // A fix before the splash, so it is the last known location for every screen that starts
        // after it.
        Phone.playLocation(40.85, 14.27);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        // Two seconds of looper time for the splash to start the next screen. If it starts none,
        // next is null and the print below throws.
        Phone.idleFor(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen started " + next.getComponent().getClassName());

        final CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, next).setup().get();
        Phone.playLocation(40.85, 14.27);
        final TextView place = compass.findViewById(R.id.textPlace);
        // The result is ignored, so the texts are printed and drawn even if no place came within
        // 30 s.
        Phone.waitUntil(() -> place.getText().length() > 0, 30000);
        // 225 degrees faces south-west.
        Phone.playCompass(225);

        for (int id : new int[]{R.id.textPlace, R.id.textLatLng, R.id.textWind, R.id.wind_desription_text_view, R.id.textDegree}) {
            System.out.println(compass.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) compass.findViewById(id)).getText());
        }
        // The path is relative to the working directory. FileOutputStream throws if target/ does
        // not exist.
        File png = new File("target/compass.png");
        Phone.writePng(compass, png);
        System.out.println("Compass screen drawn to " + png.getAbsolutePath());
    }
}
