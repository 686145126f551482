package app.coroutine;

import kotlin.coroutines.Continuation;

/**
 * Base for tasks; each subclass defines run, which receives a Continuation.
 */
public abstract class SuspendTask {
    /**
     * Runs this task with the given input and continuation.
     */
    public abstract Object run(Object input, Continuation cont);
}
