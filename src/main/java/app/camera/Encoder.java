package app.camera;

import android.net.Uri;
import android.os.Handler;

/**
 * A codec that encodes what an input hands it, and the types snapshot writing reports with.
 */
public abstract class Encoder extends CodecController {

    public interface SnapshotListener {
        Handler getHandler();

        void onSnapshotStateChanged(SnapshotState state, Uri uri, SnapshotTarget target);
    }

    public enum SnapshotState {STOPPED}

    public enum SnapshotTarget {}
}
