package rpc;

import io.grpc.CallOptions;

/**
 * Entry point for creating calls from method descriptors.
 */
public abstract class Channel {

    public abstract ClientCall newCall(MethodDescriptor methodDescriptor, CallOptions opts);

    public abstract String getAuthority();
}
