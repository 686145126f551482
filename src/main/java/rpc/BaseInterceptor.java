/*
 * Package-private abstract base that adds nothing to the gRPC ClientInterceptor interface.
 */
package rpc;

import io.grpc.ClientInterceptor;

abstract class BaseInterceptor implements ClientInterceptor {
}
