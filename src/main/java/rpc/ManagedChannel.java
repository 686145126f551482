/*
 * Extends Channel with abstract lifecycle control: orderly and forced shutdown, waiting for
 * termination, idle mode, connectivity state queries and state-change notifications.
 */
package rpc;

import io.grpc.ConnectivityState;

import java.util.concurrent.TimeUnit;

public abstract class ManagedChannel extends Channel{

    public abstract boolean awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException;

    public abstract void shutdown();

    public abstract ConnectivityState getState(boolean requestConnection);

    public abstract void notifyWhenStateChanged(ConnectivityState source, Runnable callback);

    public abstract ManagedChannel shutdownNow();

    public abstract ManagedChannel enterIdle();
}
