package app.task;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.Callable;

import app.result.TaskResult;
import concurrency.AppExecutors;

/**
 * Runs a job off the main thread and posts its state: loading, then its value or its exception.
 * Call execute on the main thread.
 */
public class BackgroundTask {
    private final MutableLiveData<TaskResult> result = new MutableLiveData<>();

    public LiveData<TaskResult> execute(Callable<?> job) {
        result.setValue(TaskResult.loading());
        AppExecutors.INSTANCE.background().execute(() -> {
            try {
                result.postValue(TaskResult.success(job.call()));
            } catch (Exception e) {
                result.postValue(TaskResult.error(e));
            }
        });
        return result;
    }
}
