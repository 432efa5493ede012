package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main thread;
 * onPreExecute runs first, on the caller's thread.
 */
public abstract class BackgroundTask<Ref, Params, Result> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final Ref reference;

    public BackgroundTask(Ref reference) {
        this.reference = reference;
    }

    protected void onPreExecute(Ref reference) {
    }

    protected abstract Result doInBackground(Ref reference, Params[] params);

    protected void onPostExecute(Ref reference, Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute(reference);
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = doInBackground(reference, params);
            main.post(() -> onPostExecute(reference, result));
        });
    }
}
