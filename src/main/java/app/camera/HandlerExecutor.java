/*
 * Adapts an Android Handler to Executor: each task is posted to that Handler's thread, in order.
 */
package app.camera;

import android.os.Handler;

import java.util.concurrent.Executor;

class HandlerExecutor implements Executor {
    private final Handler handler;
    
    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }
    
    @Override
    public void execute(Runnable command) {
        this.handler.post(command);
    }
}
