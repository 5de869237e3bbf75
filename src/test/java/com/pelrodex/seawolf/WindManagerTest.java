/*
 * Unit-tests the WindManager singleton. It maps compass degrees to named winds, converts metres
 * per second to the chosen unit, gives the Beaufort wording, and handles a weather answer that has
 * no stations. The singleton is fetched again after Phone.setUp for each test.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrodex.seawolf.windmanager.WindManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WindManagerTest {

    private WindManager windManager;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        windManager = WindManager.getInstance();
    }

    private String windFrom(int degree) {
        // findWind records the degree, and getWindStringFromCompass then reads the name back, so
        // each call replaces the previous one.
        windManager.findWind(degree, true);
        return windManager.getWindStringFromCompass();
    }

    @Test
    public void eachWindBlowsFromItsFortyFiveDegreeSector() {
        assertEquals("Tramontana", windFrom(0));
        assertEquals("Tramontana", windFrom(22));
        assertEquals("Grecale", windFrom(23));
        // Sectors are 45 degrees wide and centred on the main directions. Tramontana runs from 338
        // through 0 to 22, and the neighbours start at 23 and end at 337.
        assertEquals("Tramontana", windFrom(338));
        assertEquals("Maestrale", windFrom(337));
        // -45 wraps to 315, which lies inside the Maestrale sector, and the stored degree is the
        // wrapped one.
        assertEquals("Maestrale", windFrom(-45));
        assertEquals(315, windManager.getDegreeFromCompass());
        // from2PiToPi maps 0 to 360 onto -180 to 180, so 270 becomes 270 - 360 = -90.
        assertEquals(-90, windManager.from2PiToPi(270));
        assertEquals(" SW", windManager.getMiddleWind(225));
    }

    @Test
    public void speedsAreConvertedFromMetresPerSecondToTheChosenUnit() {
        windManager.setSpeedUnit(WindManager.SpeedUnit.KM_H);
        assertEquals(36.0, windManager.getWindSpeedAccordingUnit(10), 0);
        windManager.setSpeedUnit(WindManager.SpeedUnit.KTS);
        // 10 m/s is 36 km/h. In knots it is 10 × 1.944 ≈ 19.44, shown with one decimal as 19.4.
        assertEquals(19.4, windManager.getWindSpeedAccordingUnit(10), 0);
        assertEquals("kts", windManager.getSpeedUnitString());
    }

    @Test
    public void beaufortWordingFollowsTheForceLimits() {
        assertEquals("Calm", windManager.getWindIntensityWithoutComma(0.2));
        // 0.3 m/s is the lower limit of Light air, so 0.2 is still Calm.
        assertEquals("Light air", windManager.getWindIntensityWithoutComma(0.3));
        assertEquals("Moderate breeze", windManager.getWindIntensityWithoutComma(5.5));
        assertEquals("Hurricane", windManager.getWindIntensityWithoutComma(33));
    }

    @Test
    public void anAnswerWithoutWeatherMarksTheSearchFailed() throws Exception {
        StubServers.start(getClass().getResource("/no-stations.json").getPath());

        // An answer that carries no stations gives 404 and marks the search failed. The degree
        // then reads -1, and its text reads "?".
        assertEquals(404, windManager.getWindParameters(40.85, 14.27));

        assertTrue(windManager.isWindSearchFailed());
        assertEquals(-1, windManager.getDegreeFromWeatherApi(false));
        assertEquals("?", windManager.getDegreeString(false));
    }
}
