/*
 * Builds a chain of channels in which each InterceptedChannel hands new calls to its interceptor
 * together with the channel beneath it, letting the interceptor decide how to reach the next
 * level.
 */
package rpc;

import com.google.common.base.Preconditions;

import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.List;

public abstract class ClientInterceptors {
    private static final ClientCall NOOP_CALL = new ClientCall() {

        @Override
        public void start(ClientCall.Listener listener, Metadata headers) {
        }

        @Override
        public void sendMessage(Object req) {
        }

        @Override
        public void halfClose() {
        }

        @Override
        public void cancel(String message, Throwable cause) {
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void request(int numMessages) {
        }
    };

    /**
     * Each interceptor wraps the result of the previous one, so the last in the list sees a call
     * first: for [A, B], B gets the call with A's channel as its next step. An empty list returns
     * the given channel; a null list or element throws NullPointerException.
     */
    public static Channel intercept(Channel channel, List interceptors) {
        Preconditions.checkNotNull(channel, "channel");
        for (Object interceptor : interceptors) {
            channel = new InterceptedChannel(channel, (ClientInterceptor) interceptor);
        }
        return channel;
    }

    private static class InterceptedChannel extends Channel{
        private final Channel channel;
        private final ClientInterceptor interceptor;

        private InterceptedChannel(Channel channel, ClientInterceptor interceptor){
            this.channel = channel;
            this.interceptor = Preconditions.checkNotNull(interceptor,"interceptor");
        }

        @Override
        public ClientCall newCall(MethodDescriptor methodDescriptor, CallOptions opts) {
            return interceptor.interceptCall(methodDescriptor, opts, channel);
        }

        @Override
        public String getAuthority() {
            return this.channel.getAuthority();
        }
    }
}
