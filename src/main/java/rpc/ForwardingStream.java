/*
 * Base ClientCall that passes flow-control, compression, cancel and close calls to delegate();
 * start and sendMessage are not forwarded here, so subclasses must supply them.
 */
package rpc;

import com.google.common.base.MoreObjects;

import io.grpc.Attributes;
import io.grpc.ClientCall;

abstract class ForwardingStream extends ClientCall {
    /**
     * Called on every forwarded method rather than stored, so a subclass may change the target
     * between calls.
     */
    protected abstract ClientCall delegate();

    public void request(int numMessages){
        this.delegate().request(numMessages);
    }

    public void setMessageCompression(boolean enabled){
        this.delegate().setMessageCompression(enabled);
    }

    public boolean isReady(){
        return this.delegate().isReady();
    }

    public Attributes getAttributes(){
        return this.delegate().getAttributes();
    }

    public void cancel(String message, Throwable cause){
        this.delegate().cancel(message, cause);
    }

    public void halfClose(){
        delegate().halfClose();
    }

    public String toString(){
        return MoreObjects.toStringHelper(this).add("delegate", this.delegate()).toString();
    }
}
