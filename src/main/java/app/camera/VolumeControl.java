/*
 * Abstract base that gives subclasses one protected float volume field.
 */
package app.camera;

abstract class VolumeControl {
    protected float volume;
}
