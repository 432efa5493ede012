package task;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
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
        Params[] typed = typed(params);
        EXECUTOR.execute(() -> {
            Result result = doInBackground(reference, typed);
            main.post(() -> onPostExecute(reference, result));
        });
    }

    /**
     * A raw-typed caller passes an Object[]; its subclass casts the array to the type of its
     * elements (Void[] when there are none), so the array is copied into one of that type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] typed(T[] params) {
        if (params.getClass() != Object[].class) {
            return params;
        }
        Class<?> type = params.length == 0 || params[0] == null ? Void.class : params[0].getClass();
        T[] copy = (T[]) Array.newInstance(type, params.length);
        System.arraycopy(params, 0, copy, 0, params.length);
        return copy;
    }
}
