/*
 * Turns a 32-bit-per-pixel buffer into a JPEG written to a caller-supplied stream. run copies the
 * pixels into a bitmap and flips it. It then compresses the bitmap at quality 90, closes the
 * stream and reports STOPPED through the listener's handler.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SnapshotWriter implements Runnable {
    private final Encoder.SnapshotListener listener;
    private final ByteBuffer pixelBuffer;
    private static Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private final OutputStream output;
    private final Uri uri;
    private final Encoder.SnapshotTarget target;
    private static int JPEG_QUALITY = 90;
    private final int width;
    private final int height;
    private final boolean mirror;
    
    public SnapshotWriter(Encoder.SnapshotListener listener, ByteBuffer pixelBuffer, SnapshotSink snapshotSink, OutputStream output, Uri uri, Encoder.SnapshotTarget target, int width, int height, boolean mirror) {
        this.listener = listener;
        this.pixelBuffer = pixelBuffer;
        this.output = output;
        this.uri = uri;
        this.target = target;
        this.width = width;
        this.height = height;
        this.mirror = mirror;
    }
    
    private void notifyStopped() {
        this.listener.onSnapshotStateChanged(Encoder.SnapshotState.STOPPED, this.uri, this.target);
    }
    
    @Override
    public void run() {
        
        // pixelBuffer must hold width*height*4 bytes from its position, for example 1,228,800
        // bytes for 640x480.
        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        temp.copyPixelsFromBuffer(pixelBuffer);
        Matrix matrix = new Matrix();
        // The Y scale of -1 always reverses the rows from top to bottom, and mirror adds a
        // left-right flip.
        matrix.postScale(mirror ? -1 : 1, -1);
        Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);
        
        try {
            // With no output stream, nothing is written and the listener is not told.
            if (this.output != null) {
                OutputStream stream = new BufferedOutputStream(this.output);
                bitmap.compress(COMPRESS_FORMAT, JPEG_QUALITY, stream);
                // Closing the buffered wrapper flushes it and also closes output.
                stream.close();
                // STOPPED is posted only after a successful write, and only when there is a
                // listener with a handler.
                if (this.listener != null && this.listener.getHandler() != null) {
                    this.listener.getHandler().post(() -> {
                        this.notifyStopped();
                    });
                }
            }
        } catch (IOException | SecurityException e) {
            // Failures are only logged, so the listener never receives STOPPED for them.
            Log.e("SnapshotWriter", Log.getStackTraceString(e));
        }
    }
    
    public interface SnapshotSink {
    }
}
