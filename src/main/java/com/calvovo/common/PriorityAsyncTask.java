/*
 * Runs subclass work on a shared pool of daemon threads, where waiting jobs are ordered by
 * priority, highest first, and then by submission order. execute wraps doInBackground in a Job
 * that carries the task's priority and a global sequence number. The job records its thread so
 * cancel can interrupt it, then posts the result to the main looper. A cancel before the job
 * starts skips doInBackground, and a cancel before delivery skips onPostExecute.
 */
package com.calvovo.common;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An AsyncTask whose waiting tasks run highest priority first (FIFO among equal priorities) on a
 * shared background pool. onPostExecute is delivered on the main looper unless cancelled.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

    /** Priority of tasks made without one; page downloads use -1, urgent work 10 */
    private static final int PRIORITY_DEFAULT = 0;

    /**
     * At least two threads, for example two on a single-core device; with an unbounded queue the
     * pool never grows past its core size.
     */
    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Shared by every task, so equal priorities run in submission order.
     */
    private static final AtomicLong sSequence = new AtomicLong();
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread thread = new Thread(r, "PriorityAsyncTask");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    static {
        // Idle core threads also exit after 30 seconds.
        sExecutor.allowCoreThreadTimeOut(true);
    }

    private final int mPriority;
    private volatile boolean mCancelled = false;
    private Thread mThread = null;

    public PriorityAsyncTask() {
        this(PRIORITY_DEFAULT);
    }

    public PriorityAsyncTask(int priority) {
        mPriority = priority;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) { }

    @SafeVarargs
    public final PriorityAsyncTask<Params, Progress, Result> execute(final Params... params) {
        sExecutor.execute(new Job(mPriority, sSequence.getAndIncrement()) {
            @Override
            public void run() {
                // Checked and set under the same lock as cancel, so cancel either finds this
                // thread to interrupt or the job sees the flag and returns.
                synchronized (PriorityAsyncTask.this) {
                    if (mCancelled) return;
                    mThread = Thread.currentThread();
                }
                final Result result;
                try {
                    result = doInBackground(params);
                } finally {
                    synchronized (PriorityAsyncTask.this) {
                        mThread = null;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here because cancel may come after the background work has
                        // finished.
                        if (!mCancelled) onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    /** Marks the task cancelled, so onPostExecute is skipped; interrupts a running doInBackground if asked. */
    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = mCancelled;
        mCancelled = true;
        if (mayInterruptIfRunning && mThread != null) {
            mThread.interrupt();
        }
        // True only for the first call.
        return !wasCancelled;
    }

    /** Queue entry: higher priority first, then submission order */
    private abstract static class Job implements Runnable, Comparable<Job> {
        final int priority;
        final long sequence;

        Job(int priority, long sequence) {
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(@NonNull Job other) {
            if (priority != other.priority) {
                // For example, priority 10 against -1 returns -1, so the urgent job leaves the
                // queue first; for equal priorities, sequence 5 runs before 6.
                return priority > other.priority ? -1 : 1;
            }
            return Long.compare(sequence, other.sequence);
        }
    }
}
