/*
 * Mutable package-visible holder of SPS-related flags and counts, with no behavior.
 */
package app.camera;

class SpsParams {
    boolean fixedFrameRate;
    boolean pocProportional;
    int maxRefFrames;
    int timingUnits;
    int recoveryDelay;
    boolean hasTiming;
    int profileIdc;
}
