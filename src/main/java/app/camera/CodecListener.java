package app.camera;

import android.media.MediaFormat;

/**
 * Receives the encoder's output format once it is known.
 */
interface CodecListener {
    void onFormatAvailable(MediaFormat format);
}
