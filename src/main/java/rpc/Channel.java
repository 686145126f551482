/*
 * Abstract channel that routes gRPC's authority() to getAuthority, so subclasses implement only
 * getAuthority and newCall.
 */
package rpc;

import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.MethodDescriptor;

public abstract class Channel extends io.grpc.Channel {

    public abstract ClientCall newCall(MethodDescriptor methodDescriptor, CallOptions opts);

    public abstract String getAuthority();

    @Override
    public String authority() {
        return getAuthority();
    }
}
