/*
 * Helpers for spherical geometry. mercatorY maps a latitude to its Mercator height, mod gives a
 * non-negative remainder, and wrap folds a value into [min, max).
 */
package app.geo;

abstract class GeoMath {

    static double mercatorY(double latitudeRadians) {
        return Math.log(Math.tan(latitudeRadians * 0.5 + Math.PI / 4.0));
    }

    static double mod(double x, double y) {
        return ((x % y) + y) % y;
    }

    static double wrap(double n, double min, double max) {
        return (n >= min && n < max) ? n : (mod(n - min, max - min) + min);
    }
}
