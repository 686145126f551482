package app.camera;

/**
 * Flags of an overlay's mode, and the callback an overlay reports to once shown.
 */
abstract class OverlayRenderer {

    static class Flags {
        /**
         * The low bits hold the drawing mode itself.
         */
        static final int MODE_MASK = 0xFF;
        static final int ALPHA = 0x100;
        static final int GRAY = 0x200;
    }

    interface OverlayCallback {
    }
}
