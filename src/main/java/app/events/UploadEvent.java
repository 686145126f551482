package app.events;

import app.upload.UploadState;

/**
 * A state of the upload as the screen observes it; a failure carries its error code as message.
 */
public class UploadEvent {
    private final UploadState state;
    private String message;

    private UploadEvent(UploadState state) {
        this.state = state;
    }

    public static UploadEvent of(UploadState state) {
        return new UploadEvent(state);
    }

    public static UploadEvent ofError(String message) {
        UploadEvent event = new UploadEvent(UploadState.failed);
        event.setMessage(message);
        return event;
    }

    public UploadState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
