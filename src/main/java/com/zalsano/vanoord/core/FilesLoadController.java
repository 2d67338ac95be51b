/*
 * Downloads files one at a time on a single background thread and reports each step to registered
 * listeners on the main thread. Callers queue a FileLoadTask, which is skipped if a task with the
 * same entity id is already queued or running. The worker thread takes tasks from the head of the
 * queue, downloads each into a temporary file next to its destination and then copies it over. The
 * queue object is both the lock and the wait/notify monitor for the queue and for the worker's
 * current task. Scheduled, started and completed events travel as Handler messages that carry
 * copies of the task to delegates held by weak references.
 */
package com.zalsano.vanoord.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FilesLoadController {
    private static final String TAG = "LoadPDF";
    private static final int MSG_TASK_SCHEDULED = 1;
    private static final int MSG_TASK_STARTED = 2;
    private static final int MSG_TASK_COMPLETED = 3;

    /**
     * Created lazily by getInstance; creating it also starts the worker thread, whose loop has no
     * exit.
     */
    private static FilesLoadController instance;

    public static FilesLoadController getInstance() {
        if (instance == null) {
            synchronized (FilesLoadController.class) {
                if (instance == null) {
                    instance = new FilesLoadController();
                }
            }
        }
        return instance;
    }

    /**
     * Pending tasks in FIFO order. Every read or write of this queue, and of the worker's current
     * task, happens while holding this object's monitor.
     */
    private final LinkedList<FileLoadTask> mTasksQueue;
    private final WorkerThread mWorkerThread;
    private final UiNotificationHandler mReportHandler;

    /**
     * Touched only on the main thread: register and unregister enforce it and the handler runs on
     * the main looper, so this plain list needs no lock. Weak references let a listener be
     * garbage-collected without unregistering.
     */
    private List<WeakReference<Delegate>> mDelegateReferences;


    public interface Delegate {
        void onTaskScheduled(int taskId, String fileLink);
        void onTaskStarted(int taskId, String fileLink);
        void onTaskCompleted(int taskId, boolean success, String fileLink);
    }

    private FilesLoadController() {
        mTasksQueue = new LinkedList<FileLoadTask>();
        // Bound to the main looper, so every Delegate callback runs on the UI thread whichever
        // thread posts the message.
        mReportHandler = new UiNotificationHandler(Looper.getMainLooper());
        mDelegateReferences = new ArrayList<WeakReference<Delegate>>();

        mWorkerThread = new WorkerThread();
        mWorkerThread.start();
    }

    /**
     * Returns the queue size, either after adding or as found when the id is already queued or
     * running. For example, with two tasks queued a new id returns 3, while a duplicate id returns
     * 2 and sends no event.
     */
    public int scheduleFileLoadTask(FileLoadTask task) {
        int queueSize = 0;
        boolean isFound = false;

        // Check if requested file has been already loading
        synchronized (mTasksQueue) {
            queueSize = mTasksQueue.size();
            for (FileLoadTask existingTask : mTasksQueue) {
                if (existingTask.getFileEntityId() == task.getFileEntityId()) {
                    isFound = true;
                    break;
                }
            }
        }

        // Check if requested file is currently being loaded
        if (!isFound) {
            // A task that has left the queue but is still downloading also counts as a duplicate;
            // while the worker is idle this id is -1.
            isFound = (mWorkerThread.getCurrentExecutedTaskId() == task.getFileEntityId());
        }

        // If there is no such task in the queue, put it.
        if (!isFound) {
            synchronized (mTasksQueue) {
                Log.d(TAG, "Put new task in the queue. ID=" + task.getFileEntityId());
                mTasksQueue.addLast(task);
                queueSize = mTasksQueue.size();
                // Wakes the worker thread if it is blocked in wait() on an empty queue. notify
                // must be called while holding the monitor, which is why it sits inside this
                // block.
                mTasksQueue.notify();

                // The message carries a copy, so listeners get their own FileLoadTask rather than
                // the caller's instance.
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_SCHEDULED, new FileLoadTask(task)));
            }
        }
        return queueSize;
    }

    /**
     * True when a task with this id is waiting in the queue or is the one the worker is
     * downloading now.
     */
    public boolean isTaskInProgress(int taskId) {
        boolean isFound = false;

        // Check if requested file has been already loading
        synchronized (mTasksQueue) {
            for (FileLoadTask existingTask : mTasksQueue) {
                if (existingTask.getFileEntityId() == taskId) {
                    isFound = true;
                    break;
                }
            }
        }

        // Check if requested file is currently being loaded
        if (!isFound) {
            isFound = (mWorkerThread.getCurrentExecutedTaskId() == taskId);
        }

        return isFound;
    }

    public void registerDelegate(Delegate delegate) {
        // Throws IllegalStateException off the main thread, which keeps the delegate list confined
        // to the thread that iterates it in handleMessage.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }
        if (delegate != null) {
            WeakReference<Delegate> reference = new WeakReference<Delegate>(delegate);
            // Registering the same delegate twice adds two references, so it receives each event
            // twice until it is unregistered.
            this.mDelegateReferences.add(reference);
        }
    }

    public void unregisterDelegate(Delegate delegate) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("This method can only be called from UI thread");
        }
        if (delegate != null) {
            Set<WeakReference<Delegate>> delegatesToRemove = new HashSet<WeakReference<Delegate>>(this.mDelegateReferences.size());
            // Every reference to this delegate (matched by identity) is removed, and references
            // whose target has been garbage-collected are pruned in the same pass.
            for (WeakReference<Delegate> ref : this.mDelegateReferences) {
                Delegate currentDelegate = ref.get();
                if (currentDelegate != null && currentDelegate == delegate) {
                    delegatesToRemove.add(ref);
                } else if (currentDelegate == null) {
                    delegatesToRemove.add(ref);
                }
            }
            // Removal waits until after the loop because removing from an ArrayList during
            // for-each iteration throws ConcurrentModificationException.
            this.mDelegateReferences.removeAll(delegatesToRemove);
        }
    }

    private class WorkerThread extends Thread {
        private FileLoadTask mCurrentProcessingTask;

        public WorkerThread() {
        }

        /**
         * Returns -1 while no task is being downloaded.
         */
        public int getCurrentExecutedTaskId() {
            int result = -1;
            synchronized (mTasksQueue) {
                if (mCurrentProcessingTask != null) {
                    result = mCurrentProcessingTask.getFileEntityId();
                }
            }
            return result;
        }

        @Override
        public void run() {
            Log.e(TAG, "Worker thread started!!!");
            while (true) {
                FileLoadTask task = null;
                synchronized (mTasksQueue) {
                    Log.w(TAG, "Worker thread: start waiting for a task...");
                    // Loops instead of waiting once, so a wakeup that leaves the queue empty goes
                    // back to waiting; an interrupt is logged and waiting resumes.
                    while (mTasksQueue.isEmpty()) {
                        try {
                            mTasksQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    task = mTasksQueue.removeFirst();
                    Log.w(TAG, "Worker thread: got new task. ID=" + task.getFileEntityId() + ",  file - " + task.getFileEntityLink());
                    // Set under the same lock as the removal, so a task is always either queued or
                    // current and scheduleFileLoadTask sees no gap in which to enqueue a
                    // duplicate.
                    this.mCurrentProcessingTask = task;
                }

                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_STARTED, new FileLoadTask(task)));

                boolean isSuccess = true;

                // Any exception from the download or copy marks the task as failed instead of
                // ending the thread.
                try {
                    loadFile(task.getFileEntityLink(), task.getFileEntityLocalName());
                } catch (Exception e) {
                    isSuccess = false;
                    Log.e(TAG, "Worker thread: Error loading file - " + e.getMessage());
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                synchronized (mTasksQueue) {
                    // Cleared before the completed event is posted, so a delegate that reschedules
                    // the same id from onTaskCompleted is not treated as a duplicate.
                    this.mCurrentProcessingTask = null;
                }

                // arg1 carries the outcome, 1 for success and 0 for failure; handleMessage reads
                // any positive value as success.
                mReportHandler.sendMessage(mReportHandler.obtainMessage(MSG_TASK_COMPLETED, (isSuccess ? 1 : 0), 0, new FileLoadTask(task)));
            }
        }
    }

    /**
     * Runs on the calling thread and passes the download or copy exception to the caller. The
     * destination is written only after the whole download has landed in a temporary file.
     */
    public static void loadFile(String fileLink, File local) throws IOException {
        long start = System.currentTimeMillis();

        // Generate temporally filename
        File loadedFileTmp = null;
        do {
            // Random UUID name in the destination's directory, generated again in the rare case
            // that a file with that name already exists.
            loadedFileTmp = new File(local.getParent(), UUID.randomUUID().toString());
            Log.d(TAG, "Worker thread: Tmp file name - " + loadedFileTmp.getAbsolutePath());
        } while (loadedFileTmp.exists());

        ////////////////// LOAD FILE /////////////////////
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Accept", "*/*");
        params.put("Content-Type", "application/pdf");

        NetworkRequest request = new NetworkRequest(fileLink,
                null,
                NetworkRequest.Method.GET,
                params);

        Log.d(TAG, "Worker thread: Do load request!");
        try {
            Network.downloadFile(loadedFileTmp, request);

            // Copy loaded file to the destination file
            Log.d(TAG, "Worker thread: Copy loaded file to destination - " + local.getAbsolutePath());
            FilesUtils.copyFile(loadedFileTmp, local, Long.MAX_VALUE);
        } finally {
            // Runs whether the download and copy succeeded or threw, so the temporary file is
            // deleted on both paths.
            loadedFileTmp.delete();
        }
        long end = System.currentTimeMillis();
        long loadingTime = end-start;
        // Pads each successful load to at least 4000 ms: a load that took 1500 ms sleeps another
        // 2500 ms, while one that took over 4000 ms returns at once. A failed load skips this
        // because its exception leaves the method first.
        if (loadingTime < 4000) {
            try {
                Thread.sleep(4000 - loadingTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Worker thread: Done loading file.");
    }

    /**
     * Runs on the main looper and passes each message to every delegate whose reference is still
     * live; cleared references are skipped here, not removed.
     */
    private class UiNotificationHandler extends Handler {
        public UiNotificationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            for (WeakReference<Delegate> ref : mDelegateReferences) {
                Delegate delegate = ref.get();
                if (delegate != null) {
                    FileLoadTask task = (FileLoadTask) msg.obj;
                    // msg.what selects the callback; an unknown code calls nothing.
                    switch (msg.what) {
                        case MSG_TASK_SCHEDULED:
                            Log.d(TAG, "UI Handler - MSG_TASK_SCHEDULED");
                            delegate.onTaskScheduled(task.getFileEntityId(), task.getFileEntityLink());
                            break;
                        case MSG_TASK_STARTED:
                            Log.d(TAG, "UI Handler - MSG_TASK_STARTED");
                            delegate.onTaskStarted(task.getFileEntityId(), task.getFileEntityLink());
                            break;
                        case MSG_TASK_COMPLETED:
                            Log.d(TAG, "UI Handler - MSG_TASK_COMPLETED");
                            delegate.onTaskCompleted(task.getFileEntityId(), (msg.arg1 > 0), task.getFileEntityLink());
                            break;
                    }
                }
            }
        }
    }

    public static class FileLoadTask {
        private int fileEntityId;
        private String fileEntityLink;
        private File localFile;

        /**
         * Copy constructor used for event messages; it builds new String and File objects from the
         * source's link and path.
         */
        public FileLoadTask(FileLoadTask source) {
            this.fileEntityId = source.fileEntityId;
            this.fileEntityLink = new String(source.fileEntityLink);
            this.localFile = new File(new String(source.localFile.getAbsolutePath()));
        }

        public FileLoadTask(int fileEntityId, String fileEntityLink, File localFile) {
            this.fileEntityId = fileEntityId;
            this.fileEntityLink = fileEntityLink;
            this.localFile = localFile;
        }

        public int getFileEntityId() {
            return fileEntityId;
        }

        public String getFileEntityLink() {
            return fileEntityLink;
        }

        /**
         * Destination file that loadFile writes the downloaded data to.
         */
        public File getFileEntityLocalName() {
            return localFile;
        }
    }
}
