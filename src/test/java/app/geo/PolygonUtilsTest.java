/*
 * Tests point-in-polygon checks on lists of lat/lng vertices. Most cases run with both geodesic
 * and rhumb-line edges where the two agree. Other cases show where the edge kind changes the
 * answer and where a polygon straddles the 180th meridian.
 */
package app.geo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PolygonUtilsTest {

    @Test
    public void aPointInsideTheEdgesIsInsideAndOneOutsideIsNot() {
        List<LatLng> square = Arrays.asList(new LatLng(0, 0), new LatLng(0, 10), new LatLng(10, 10), new LatLng(10, 0));
        for (boolean geodesic : new boolean[] {true, false}) {
            assertTrue(PolygonUtils.containsPoint(new LatLng(5, 5), square, geodesic));
            // (10, 10) is a vertex of the square, and it counts as inside for both edge kinds.
            assertTrue(PolygonUtils.containsPoint(new LatLng(10, 10), square, geodesic));
            assertFalse(PolygonUtils.containsPoint(new LatLng(5, 15), square, geodesic));
            assertFalse(PolygonUtils.containsPoint(new LatLng(15, 5), square, geodesic));
        }
        // With no vertices there is no area, so the point is reported as outside.
        assertFalse(PolygonUtils.containsLocation(5, 5, Collections.emptyList(), true));
    }

    @Test
    public void edgesFollowGreatCirclesOrRhumbLinesAndMayCrossTheAntimeridian() {
        List<LatLng> wide = Arrays.asList(new LatLng(0, -50), new LatLng(60, -50), new LatLng(60, 50), new LatLng(0, 50));
        // The great circle from (60, -50) to (60, 50) bends poleward; the rhumb line stays at 60.
        assertTrue(PolygonUtils.containsPoint(new LatLng(62, 0), wide, true));
        assertFalse(PolygonUtils.containsPoint(new LatLng(62, 0), wide, false));

        List<LatLng> dateLine = Arrays.asList(new LatLng(0, 170), new LatLng(0, -170), new LatLng(10, -170), new LatLng(10, 170));
        // The edges run from 170 to -170 the short way across 180. So longitude 180 lies inside,
        // and longitude 0, on the far side of the globe, does not.
        assertTrue(PolygonUtils.containsPoint(new LatLng(5, 180), dateLine, true));
        assertFalse(PolygonUtils.containsPoint(new LatLng(5, 0), dateLine, true));
    }
}
