/*
 * warmUp does nothing, so calling it has no effect.
 */
package app.camera;

public abstract class CodecUtils {

    public static void warmUp() {
        // no-op
    }
}
