package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.g_2;
import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.internal.d_2;
import com.google.android.gms.internal.auth_api_phone.zzw;

final class PhoneAuthClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 buildClient(Context context, Looper looper, d_2 settings,
            Object options, g_2 callbacks, o_2 failedListener) {
        // options must be of this type, or the cast throws ClassCastException; the client is built
        // from the given looper, settings and callbacks.
        com.google.android.gms.common.api.a_2.d_2.a_3 apiOptions = (com.google.android.gms.common.api.a_2.d_2.a_3) options;
        return new zzw(context, looper, settings, callbacks, failedListener);
    }
}
