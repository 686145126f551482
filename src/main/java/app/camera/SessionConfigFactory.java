/*
 * Wraps the camera2 SessionConfiguration constructor in one static call, passing the session type,
 * output configurations, executor and state callback through unchanged.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class SessionConfigFactory {

    public static SessionConfiguration createSessionConfig(int sessionType,
                                                           List<OutputConfiguration> outputs,
                                                           Executor executor,
                                                           CameraCaptureSession.StateCallback cb) {
        return new SessionConfiguration(sessionType, outputs, executor, cb);
    }
}
