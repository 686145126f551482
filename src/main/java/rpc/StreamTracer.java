/*
 * Callback base for per-stream events: closing, messages by sequence number, and byte sizes in
 * each direction. Every hook is empty, so a subclass overrides only the events it needs.
 */
package rpc;

import io.grpc.Status;

public abstract class StreamTracer {
    public void streamClosed(Status status) {
    }

    public void inboundMessage(int seqNo) {
    }

    public void inboundMessageRead(int seqNo, long optionalWireSize, long optionalUncompressedSize) {
    }

    public void outboundMessage(int seqNo) {
    }

    public void outboundMessageSent(int seqNo, long optionalWireSize, long optionalUncompressedSize) {
    }

    public void inboundWireSize(long bytes) {
    }

    public void inboundUncompressedSize(long bytes) {
    }

    public void outboundWireSize(long bytes) {
    }

    public void outboundUncompressedSize(long bytes) {
    }
}
