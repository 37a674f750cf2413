package com.tortenia.hifree.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tortenia.hifree.android.share.KKDebug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UserTask enables proper and easy use of the UI thread. This class allows to
 * perform background operations and publish results on the UI thread without
 * having to manipulate threads and/or handlers.
 */
public abstract class UserTask<Params, Progress, Result> {

    private static final String LOG_TAG = "UserTask";

    private static final String USER_TASK_TAG = "UserTask";

    private static final String MONITOR_CONTENT = "%s (%s) %s";


    /**
     * Names every thread it makes as the tag plus a running number starting at 1, so pool threads
     * can be told apart in logs.
     */
    public static class TaskThreadFactory implements ThreadFactory {

        private final AtomicInteger mCount = new AtomicInteger(1);

        private final String threadTag;


        public TaskThreadFactory(String tag) {
            threadTag = tag;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, threadTag + " #" + mCount.getAndIncrement());
        }
    }

    private static final int CORE_POOL_SIZE = 5;

    private static final int MAXIMUM_POOL_SIZE = 50;

    private static final int KEEP_ALIVE = 1;

    /**
     * The queue is bounded at 50 entries. The pool only grows past its 5 core threads once this
     * queue is full. A task submitted when 50 threads are busy and 50 are queued is rejected by
     * the executor with its default policy.
     */
    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE);

    protected static final ThreadPoolExecutor sExecutor =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
                    sWorkQueue, new TaskThreadFactory(USER_TASK_TAG));


    /**
     * Media tasks run one at a time in submission order on a single thread, apart from the shared
     * pool.
     */
    private static final ExecutorService mediaExecutor =
            Executors.newSingleThreadExecutor(new TaskThreadFactory("MediaTask"));

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link UserTask#onPostExecute(Object)} has finished.
         */
        FINISHED,
    }

    private static final int MESSAGE_POST_RESULT = 0x1;

    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static final int MESSAGE_POST_CANCEL = 0x3;


    /**
     * Built when the class loads, so it binds to the looper of whichever thread first touches
     * UserTask. All result, progress and cancel callbacks run on that thread.
     */
    private static final InternalHandler sHandler = new InternalHandler();

    private final WorkerRunnable<Params, Result> mWorker;

    protected final FutureTask<Result> mFuture;

    private volatile Status mStatus = Status.PENDING;

    /**
     * Creates a new user task. This constructor must be invoked on the UI
     * thread.
     */
    protected UserTask(Params... mParams) {
        // Runs on a pool thread at background priority, so it competes less with the UI thread.
        mWorker = new WorkerRunnable<Params, Result>() {
            public Result call() throws Exception {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                return _doInBackground(mParams);
            }
        };

        mWorker.mParams = mParams;

        mFuture = new FutureTask<Result>(mWorker) {
            
            // Runs on the worker thread once the future completes, including after a cancel. It
            // only posts a message, and the handler thread then runs the callback.
            @Override 
            protected void done() {
                Message message;
                Result result = null;

                try {
                    result = get();
                } catch (InterruptedException e) {
                    // On interrupt the result stays null and is still posted as a normal result.
                    Log.w(LOG_TAG, e);
                } catch (ExecutionException e) {
                    // Unreachable in practice for failures inside doInBackground, since
                    // _doInBackground catches Exception and returns null instead.
                    throw new RuntimeException("An error occured while executing doInBackground()", e
                            .getCause());
                } catch (CancellationException e) {
                    // A cancelled task posts only a cancel message, so onPostExecute never runs
                    // and the status never becomes FINISHED.
                    message = sHandler.obtainMessage(MESSAGE_POST_CANCEL, new UserTaskResult<Result>(
                            UserTask.this, (Result[]) null));
                    message.sendToTarget();
                    return;
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing doInBackground()",
                            t);
                }
                message =
                        sHandler.obtainMessage(MESSAGE_POST_RESULT, new UserTaskResult<Result>(
                                UserTask.this, result));
                message.sendToTarget();
            }

        };
    }

    public final Status getStatus() {
        return mStatus;
    }

    /**
     * False once cancelled, even though a cancelled task's status stays RUNNING.
     */
    public final boolean isNotFinished() {
        return mStatus != Status.FINISHED && !mFuture.isCancelled();
    }

    public final boolean isPending() {
        return mStatus == Status.PENDING;
    }

    public final boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    public final boolean isFinished() {
        return mStatus == Status.FINISHED;
    }


    public abstract Result doInBackground(Params... params);

    /**
     * Wraps doInBackground so that an Exception is logged and turns into a null result rather than
     * a failed future. Errors that are not Exceptions still propagate.
     */
    private Result _doInBackground(Params... params) {
        KKDebug.i(USER_TASK_TAG, String.format(MONITOR_CONTENT, "-->>", getUserTaskID(),
                "doInBackground() start!"));

        Result result = null;
        try {
            result = doInBackground(params);
        } catch (Exception e) {
            KKDebug.e("Error in UserTask._doInBackground(): (isCancelled()?" + isCancelled() + ")\n"
                    + Log.getStackTraceString(e));
        }

        KKDebug.i(USER_TASK_TAG, String.format(MONITOR_CONTENT, "<<--", getUserTaskID(),
                "doInBackground() finish!"));

        // Asks for a garbage collection after every background run. This happens on the worker
        // thread before the result is posted.
        System.gc();
        return result;
    }

    /**
     * Runs on the UI thread before {@link #_doInBackground}. Invoked
     * directly by {@link #execute}.
     * <p>
     * The default version does nothing.
     * 
     * @see #onPostExecute
     * @see #_doInBackground
     */
    public void onPreExecute() {
    }

    /**
     * Exceptions from onPreExecute are logged and swallowed, so the task is still submitted
     * afterwards.
     */
    private void _onPreExecute() {
        KKDebug.w(USER_TASK_TAG, String.format(MONITOR_CONTENT, ">>>", getUserTaskID(),
                "onPreExecute()!"));

        try {
            onPreExecute();
        } catch (Exception e) {
            KKDebug.e("Error in UserTask._onPreExecute: (isCancelled()?" + isCancelled() + ")\n"
                    + Log.getStackTraceString(e));
        }
    }

    /**
     * <p>
     * Runs on the UI thread after {@link #_doInBackground}. The specified
     * result is the value returned by {@link #_doInBackground}.
     * <p>
     * The default version does nothing.
     * 
     * @param result The result of the operation computed by {@link #_doInBackground}.
     * @see #onPreExecute
     * @see #_doInBackground
     * @see #onCancelled()
     */
    public void onPostExecute(Result result) {

    }


    /**
     * Exceptions from onPostExecute are logged and swallowed, so finish still marks the task
     * FINISHED.
     */
    private void _onPostExecute(Result result) {
        KKDebug.w(USER_TASK_TAG, String.format(MONITOR_CONTENT, "<<<", getUserTaskID(),
                "onPostExecute()!"));

        try {
            onPostExecute(result);
        } catch (Exception e) {
            KKDebug.e("Error in UserTask._onPostExecute: (isCancelled()?" + isCancelled() + ")\n"
                    + Log.getStackTraceString(e));
        }
    }

    /**
     * Runs on the UI thread after {@link #publishProgress} is invoked. The
     * specified values are the values passed to {@link #publishProgress}.
     * 
     * @param values The values indicating progress.
     * @see #publishProgress
     * @see #_doInBackground
     */
    public void onProgressUpdate(Progress... values) {

    }


    public void onCancelled() {
    }

    /**
     * Public entry point for the cancel message; errors from onCancelled are logged and swallowed.
     */
    public void _onCancelled() {

        KKDebug.e(USER_TASK_TAG, String.format(MONITOR_CONTENT, "!!!", getUserTaskID(),
                "onCancelled()!"));

        try {
            onCancelled();
        } catch (Exception e) {
            KKDebug.e("Error in UserTask._onCancelled: (isCancelled()?" + isCancelled() + ")\n"
                    + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally. If you are calling {@link #cancel(boolean)} on the task, the
     * value returned by this method should be checked periodically from
     * {@link #_doInBackground} to end the task as soon as possible.
     * 
     * @return <tt>true</tt> if task was cancelled before it completed
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * <p>
     * Attempts to cancel execution of this task. This attempt will fail if the
     * task has already completed, already been cancelled, or could not be
     * cancelled for some other reason. If successful, and this task has not
     * started when <tt>cancel</tt> is called, this task should never run. If
     * the task has already started, then the <tt>mayInterruptIfRunning</tt>
     * parameter determines whether the thread executing this task should be
     * interrupted in an attempt to stop the task.
     * <p>
     * Calling this method will result in {@link #onCancelled()} being
     * invoked on the UI thread. Calling
     * this method guarantees that {@link #onPostExecute(Object)} is never
     * invoked. After invoking this method, you should check the value returned
     * by {@link #isCancelled()} periodically from {@link #_doInBackground} to
     * finish the task as early as possible.
     * 
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     *            task should be interrupted; otherwise, in-progress tasks are
     *            allowed to complete.
     * @return <tt>false</tt> if the task could not be cancelled, typically
     *         because it has already completed normally; <tt>true</tt>
     *         otherwise
     * @see #isCancelled()
     * @see #onCancelled()
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return mFuture.get(timeout, unit);
    }

    /**
     * Executes the task with the specified parameters. only once
     * 
     * <p>
     * NOTE: this function can be invoked only from UI thread.
     */
    public final UserTask<Params, Progress, Result> execute() {

        // Only a PENDING task may start. Setting RUNNING before submitting makes a second execute
        // call throw.
        switch (mStatus) {
            case PENDING:
                break;
            case RUNNING:
                throw new IllegalStateException("Cannot execute task:"
                        + " the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task:"
                        + " the task has already been executed "
                        + "(a task can be executed only once)");

            default:
                break;
        }

        mStatus = Status.RUNNING;

        // Runs onPreExecute synchronously on the calling thread before the work is queued, so it
        // always precedes doInBackground.
        _onPreExecute();
        _execute();
        return this;
    }

    /**
     * Overridable hook choosing which executor runs the future; MediaTask routes it to the single
     * media thread.
     */
    protected void _execute() {
        sExecutor.execute(mFuture);
    }

    /**
     * This method can be invoked from {@link #_doInBackground} to
     * publish updates on the UI thread while the background computation is
     * still running. Each call to this method will trigger the execution of
     * {@link #onProgressUpdate} on the UI thread.
     * 
     * @param values The progress values to update the UI with.
     * @see #onProgressUpdate
     * @see #_doInBackground
     */
    protected final void publishProgress(Progress... values) {
        sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new UserTaskResult<Progress>(this, values))
                .sendToTarget();
    }

    protected abstract String getUserTaskID();

    /**
     * Status becomes FINISHED only after onPostExecute returns, matching the Status.FINISHED
     * contract.
     */
    private void finish(Result result) {
        _onPostExecute(result);
        mStatus = Status.FINISHED;
    }

    private static class InternalHandler extends Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("rawtypes")
            UserTaskResult result = (UserTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.mTask.finish(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
                case MESSAGE_POST_CANCEL:
                    result.mTask._onCancelled();
                    break;

                default:
                    break;
            }
        }
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {

        Params[] mParams;
    }

    /**
     * Carries the task together with its payload through Message.obj. Result messages hold one
     * element, progress messages hold the varargs array, and cancel messages hold null.
     */
    @SuppressWarnings("RawUseOfParameterizedType")
    private static class UserTaskResult<Data> {

        final UserTask<?, ?, ?> mTask;

        final Data[] mData;


        UserTaskResult(UserTask<?, ?, ?> task, Data... data) {
            mTask = task;
            mData = data;
        }
    }



    public static abstract class MediaTask<Params, Progress, Result> extends
            UserTask<Params, Progress, Result> {

        protected MediaTask(Params... mParams) {
            super(mParams);
        }

        @Override
        protected void _execute() {

            mediaExecutor.execute(mFuture);
        }

    }

}
