package app.camera;

/**
 * Passed to an SrtSession by its creator; the session keeps no use of it.
 */
interface SessionCallbacks {
}
