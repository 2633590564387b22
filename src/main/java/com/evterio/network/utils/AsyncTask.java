/*
 * Runs one background computation per instance on a shared cached pool (or a given executor) and
 * delivers its outcome on the main looper. executeOnExecutor runs onPreExecute synchronously, then
 * queues work that claims the running flag, calls doInBackground unless it is already cancelled,
 * and posts onCancelled or onPostExecute. cancel sets the flag and cancels the Future. If the work
 * has not claimed running yet, cancel posts onCancelled itself, so at most one final callback is
 * delivered.
 */
package com.evterio.network.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The library's own AsyncTask: doInBackground runs on a worker thread, onProgressUpdate and
 * onPostExecute (or onCancelled) are delivered on the main looper, whichever thread called
 * execute. onPreExecute runs on the calling thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Written from any thread and read on the worker and main threads, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile boolean started;
    private Future<?> future;
    /**
     * Claimed by whichever comes first, the work or cancel. Only the winner posts the final
     * callback.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(DEFAULT_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        if (started) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        started = true;
        onPreExecute();
        Runnable work = new Runnable() {
            @Override
            public void run() {
                // cancel won the flag and has already posted onCancelled.
                if (!running.compareAndSet(false, true)) {
                    return;
                }
                Result result = null;
                // A cancel before this point skips doInBackground. A later cancel lets it run to
                // the end unless it checks isCancelled.
                if (!cancelled) {
                    result = doInBackground(params);
                }
                final Result done = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at delivery, so a cancel during doInBackground drops the result
                        // and gives onCancelled.
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(done);
                        }
                    }
                });
            }
        };
        // Only an ExecutorService yields a Future. With a plain Executor, cancel posts nothing and
        // leaves the outcome to the work's own checks.
        if (executor instanceof ExecutorService) {
            future = ((ExecutorService) executor).submit(work);
        } else {
            executor.execute(work);
        }
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Checked twice: before posting, and again on the main thread so queued updates are
        // dropped after a cancel.
        if (!cancelled) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        onProgressUpdate(values);
                    }
                }
            });
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // True only for the first cancel.
        boolean was = !cancelled;
        cancelled = true;
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
            // Succeeds only if the work never started. Then it will not post, so cancel delivers
            // onCancelled in its place.
            if (running.compareAndSet(false, true)) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onCancelled();
                    }
                });
            }
        }
        return was;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
