/*
 * Tests whether a point lies inside a polygon of LatLng vertices by casting a ray from the point
 * toward the south pole and counting how many edges it crosses. Each edge runs from the previous
 * vertex to the current one. Longitudes are measured relative to the edge's first vertex and
 * wrapped into [-π, π), so edges across the antimeridian work. Edges are treated either as
 * great-circle arcs (geodesic) or as rhumb lines, which are straight in Mercator.
 */
package app.geo;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class PolygonUtils {
    /**
     * An empty list always gives false. Elements must be LatLng, or the cast throws. A point equal
     * to a vertex counts as inside.
     */
    public static boolean containsLocation(double latitude, double longitude, List polygon, boolean geodesic){
        int size = polygon.size();

        if(size == 0){
            return false;
        }

        double latRadians = Math.toRadians(latitude);
        double lngRadians = Math.toRadians(longitude);

        // The last vertex is the start of the first edge.
        LatLng endPoint = (LatLng) polygon.get(size - 1);
        double endLatRadians = Math.toRadians(endPoint.latitude);
        double endLngRadians = Math.toRadians(endPoint.longitude);
        int crossings = 0;

        for (LatLng startPoint : (List<LatLng>) polygon) {
            // This is the point's longitude relative to the edge's first vertex; zero together
            // with an equal latitude means the point sits on that vertex.
            double endLngRelativeRadians = GeoMath.wrap(lngRadians - endLngRadians, -Math.PI, Math.PI);
            if (latRadians == endLatRadians && endLngRelativeRadians == 0.0D) {
                return true;
            }

            double startLatRadians = Math.toRadians(startPoint.latitude);
            double startLngRadians = Math.toRadians(startPoint.longitude);
            // The edge's longitude span is wrapped the same way, so an edge from 170° to -170°
            // spans +20°, not -340°.
            if (crossesEdge(endLatRadians, startLatRadians, GeoMath.wrap(startLngRadians - endLngRadians, -Math.PI, Math.PI), latRadians, endLngRelativeRadians, geodesic)) {
                ++crossings;
            }

            endLatRadians = startLatRadians;
            endLngRadians = startLngRadians;
        }

        // An odd count means inside. For a square with corners at latitudes and longitudes 0 and
        // 10, the point (5, 5) crosses only the southern edge, giving 1, so it is inside.
        return (crossings & 1) != 0;
    }

    public static boolean containsPoint (LatLng latLng, List polygon, boolean geodesic) {
        return containsLocation(latLng.latitude, latLng.longitude, polygon, geodesic);
    }

    private static boolean crossesEdge(double startRadians, double endRadians, double startEndRadians, double pointRadians, double startPointRadians, boolean geodesic) {
        // Rejects a point whose relative longitude lies outside the edge's span. The span is
        // half-open, including its first vertex but not its last, so a shared vertex is counted by
        // only one of its two edges.
        if (startPointRadians >= 0.0D && startPointRadians >= startEndRadians || startPointRadians < 0.0D && startPointRadians < startEndRadians) {
            return false;
        } else if (pointRadians <= -1.5707963267948966D) {
            return false;
        } else if (!(startRadians <= -1.5707963267948966D) && !(endRadians <= -1.5707963267948966D) && !(startRadians >= 1.5707963267948966D) && !(endRadians >= 1.5707963267948966D)) {
            if (startEndRadians <= -Math.PI) {
                return false;
            } else {
                // The latitude of the straight chord at the point's longitude. It settles the
                // clear cases on either side of the edge without the exact curve.
                double midStartPointRadians = ((startEndRadians - startPointRadians) * startRadians + endRadians * startPointRadians) / startEndRadians;
                if (startRadians >= 0.0D && endRadians >= 0.0D && pointRadians < midStartPointRadians) {
                    return false;
                } else if (startRadians <= 0.0D && endRadians <= 0.0D && pointRadians >= midStartPointRadians) {
                    return true;
                } else if (pointRadians >= 1.5707963267948966D) {
                    return true;
                } else {
                    // The exact test compares the point with the edge's latitude at its longitude:
                    // tan of latitude along a great circle, or Mercator height along a rhumb line.
                    return geodesic ? Math.tan(pointRadians) >= interpolateLinearLat(startRadians, endRadians, startEndRadians, startPointRadians) : GeoMath.mercatorY(pointRadians) >= interpolateMercatorLat(startRadians, endRadians, startEndRadians, startPointRadians);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Mercator height varies linearly with longitude along a rhumb line, so it is weighted by the
     * longitude offset.
     */
    private static double interpolateMercatorLat(double startLatRadians, double endLatRadians, double startEndRadians, double fraction) {
        return (GeoMath.mercatorY(startLatRadians) * (startEndRadians - fraction) + GeoMath.mercatorY(endLatRadians) * fraction) / startEndRadians;
    }

    /**
     * Along a great circle, tan(latitude) is a sine-weighted blend of the endpoints' tangents by
     * longitude offset, divided by the sine of the full span.
     */
    private static double interpolateLinearLat(double startLatRadians, double endLatRadians, double startEndRadians, double fraction) {
        double tanStartLatRadians = Math.tan(startLatRadians);
        double tanEndLatRadians = Math.tan(endLatRadians);
        return (tanStartLatRadians * Math.sin(startEndRadians - fraction) + tanEndLatRadians * Math.sin(fraction)) / Math.sin(startEndRadians);
    }
}
