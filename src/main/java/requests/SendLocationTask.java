package requests;

import android.content.Context;

import api.ApiCall;

import com.eldaza.android.stringr.model.async.framework.AsyncListener;
import com.eldaza.android.stringr.model.async.framework.AsyncOperation;

/**
 * Sends the device's location: POST /api/users/location with the payload of
 * JsonBodyCodec.buildLocationPayload (latitude, longitude, time, fcmToken, packageName,
 * deviceId). It needs no login; the server knows the device by its id and push token.
 */
public class SendLocationTask extends AsyncOperation {
    private final String payload;

    public SendLocationTask(Context context, AsyncListener listener, String payload) {
        super(context, listener);
        this.payload = payload;
    }

    @Override
    protected ApiCall createRequest() {
        return ApiCall.create("/api/users/location").post().body(payload);
    }
}
