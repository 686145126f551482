package app.camera;

import com.dorsara.libsrtsender.SrtSender;

/**
 * What an SrtSession reads its frames from, sends through, and reports its phases to.
 */
interface SessionHost {
    StreamBuffer getStreamBuffer();

    SrtSender getSrtSender();

    void onSessionState(int sessionId, CameraConfig.SessionPhase phase, CameraConfig.ResultCode result);
}
