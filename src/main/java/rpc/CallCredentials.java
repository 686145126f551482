/*
 * Abstract credentials hook: an implementation receives request info, an executor and an applier,
 * and answers through the applier with either Metadata to attach or a failure Status.
 */
package rpc;

import io.grpc.Metadata;
import io.grpc.Status;

import java.util.concurrent.Executor;

public abstract class CallCredentials {
    public abstract void applyRequestMetadata(RequestInfo requestInfo, Executor executor, MetadataApplier metadataApplier);

    public static abstract class MetadataApplier {
        public abstract void applyMetadata(Metadata metadata);

        public abstract void failRequest(Status status);
    }

    public static abstract class RequestInfo {
    }
}
