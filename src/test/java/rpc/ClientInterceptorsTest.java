/*
 * Checks that ClientInterceptors.intercept wraps a Channel so that newCall passes through the
 * interceptors in reverse list order before reaching the base channel. It also checks that
 * authority() forwards the base's getAuthority, and that an empty interceptor list returns the
 * base itself. The base channel and each interceptor only append their names to one shared list.
 */
package rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ClientInterceptorsTest {

    @Test
    public void aCallRunsThroughEveryInterceptorLastFirstThenReachesTheChannel() {
        List<String> seen = new ArrayList<>();
        Channel base = new Channel() {
            @Override
            public ClientCall newCall(MethodDescriptor method, CallOptions opts) {
                seen.add("channel");
                // Each recorder passes back whatever the next channel returns, so this null
                // travels up unchanged and nothing uses it.
                return null;
            }

            @Override
            public String getAuthority() {
                return "example.org:443";
            }
        };
        Channel chained = ClientInterceptors.intercept(base, Arrays.asList(recorder("first", seen), recorder("second", seen)));
        chained.newCall(null, CallOptions.DEFAULT);
        // The interceptor listed last ran first, and the base channel was reached last.
        assertEquals(Arrays.asList("second", "first", "channel"), seen);
        assertEquals("example.org:443", chained.authority());
        assertSame(base, ClientInterceptors.intercept(base, Collections.emptyList()));
    }

    /**
     * Appends its name and then delegates to next, so the order of the shared list mirrors the
     * order of the chain.
     */
    private static ClientInterceptor recorder(String name, List<String> seen) {
        return new ClientInterceptor() {
            @Override
            public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions opts, io.grpc.Channel next) {
                seen.add(name);
                return next.newCall(method, opts);
            }
        };
    }
}
