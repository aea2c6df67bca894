/*
 * Runs queued transfer commands one at a time on a single worker thread. Callers append entries
 * with enqueue; the worker blocks in take until an entry exists past nextIndex and the queue is
 * not paused, executes it, then finishRemainingWork applies queued removals. Removals, cancel-all
 * and shutdown are recorded under the queue's monitor and mostly applied between jobs. The
 * worker's state tells pause, cancelAll and shutdown whether a running job must be interrupted
 * first.
 */
package com.evlalix.sync.service;

import android.util.Log;

import com.evlalix.sync.transfer.Command;
import com.evlalix.sync.transfer.TransferItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class TransferQueue {

    /**
     * Waiting means blocked in take, Running means an entry was handed out, and Canceling means
     * cancelCurrentJob was called; the worker returns to Running after its next take.
     */
    enum WorkerState {
        Waiting, Running, Canceling
    }

    private static class WorkerThread extends Thread {
        private TransferQueue queue;
        private boolean stopRequested = false;
        private QueueEntry currentEntry = null;
        public WorkerState state = WorkerState.Running;

        WorkerThread(TransferQueue queue) {
            this.queue = queue;
        }

        /**
         * If the queue is paused, the interrupted job is reset so resumeAt can rerun it; otherwise
         * the item is marked Done unless it failed, the success callback fires and the job is
         * dropped. Pending removals are applied in both cases.
         */
        private void finishRemainingWork() {
            Log.d(logTag, "doRemainedWork");
            if (currentEntry != null) {
                if (queue.paused) {
                    currentEntry.job.reset();
                } else {
                    TransferItem item = currentEntry.item;
                    if (item != null && item.status != TransferItem.ItemStatus.Fail) {
                        item.status = TransferItem.ItemStatus.Done;
                    }
                    currentEntry.job.notifySuccess();
                    currentEntry.job = null;
                }
            }
            queue.drainCancelQueue();
        }

        /**
         * State changes to Canceling before the job is told to stop, so cancelCurrent and pause,
         * which act only on Running, do not cancel it twice.
         */
        public void cancelCurrentJob() {
            state = WorkerState.Canceling;
            if (currentEntry != null && currentEntry.job != null)
                currentEntry.job.cancel();
        }

        /**
         * The interrupt wakes a worker waiting in take; shutdown sets cancelled first, so take
         * returns null and the loop then sees stopRequested.
         */
        public void requestStop() {
            stopRequested = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    // After shutdown this returns null, and a null entry is skipped.
                    currentEntry = queue.take();
                    state = WorkerState.Running;
                    if (currentEntry != null) {
                        currentEntry.item.status = TransferItem.ItemStatus.Run;
                        currentEntry.job.execute();
                    }
                } catch (Exception e) {
                    Log.d(logTag, e.toString());
                    // A NullPointerException ends the worker; enqueue starts a new one when it
                    // finds this thread dead.
                    if (e instanceof NullPointerException)
                        stopRequested = true;
                    else {
                        Log.d(logTag, "Retry Fetal Error");
                        if (currentEntry.item != null) {
                            currentEntry.item.status = TransferItem.ItemStatus.Fail;
                            currentEntry.job.notifyFailure();
                        }
                    }
                } finally {
                    // Once a stop is requested, finishRemainingWork is skipped, so a stopped
                    // worker neither reports success nor applies removals.
                    if (!stopRequested) {
                        finishRemainingWork();
                    }
                }
            }
            Log.d(logTag, "Worker Terminated");
        }
    }

    static class QueueEntry {
        TransferItem item = null;
        Command job = null;
    }

    private static final String logTag = "f";

    private WorkerThread worker;
    private String queueName;

    /**
     * Position of the next entry take hands out; every entry before it has already been taken.
     */
    private int nextIndex = 0;
    private boolean paused = false;
    private boolean cancelled = false;
    /**
     * Set when cancelAll arrives during a job; the next drainCancelQueue clears everything instead
     * of applying single removals.
     */
    private boolean clearPending = false;

    private final ArrayList<QueueEntry> entries = new ArrayList<>();
    /**
     * Positions awaiting removal, applied in arrival order.
     */
    private final Queue<Integer> cancelQueue = new LinkedList<>();

    public TransferQueue(String name) {
        queueName = name;
        worker = new WorkerThread(this);
        worker.start();
    }

    public synchronized void requestCancel(int pos) {
        cancelQueue.offer(pos);
        log("cancelRequest = " + pos + " " + nextIndex);
    }

    public synchronized void enqueue(QueueEntry entry) {
        entries.add(entry);
        // The worker may have ended, for example after a NullPointerException, so a new one is
        // started; notify wakes a worker blocked in take.
        if (!worker.isAlive()) {
            worker = new WorkerThread(this);
            worker.start();
        }
        notify();
    }

    public void log(String msg) {
        Log.d(logTag, queueName + " : " + msg);
    }

    public synchronized void cancelCurrent() {
        if (worker.state == WorkerState.Running) {
            log("breakRun");
            worker.cancelCurrentJob();
        }
    }

    /**
     * FileService passes its completed count here, which moves nextIndex back to a job that was
     * reset during a pause.
     */
    public synchronized void resumeAt(int index) {
        paused = false;
        nextIndex = index;
        notify();
    }

    public synchronized void drainCancelQueue() {
        if (clearPending) {
            entries.clear();
            cancelQueue.clear();
            nextIndex = 0;
            clearPending = false;
        } else { // cancel remove transfer
            while (!cancelQueue.isEmpty()) {
                int pos = cancelQueue.poll();
                log("remove = " + pos);
                // Example: with nextIndex 3, removing position 1 shifts later entries left, so
                // nextIndex becomes 2 and still points at the same next entry.
                if (pos < nextIndex)
                    --nextIndex;
                entries.remove(pos);
            }
        }
    }

    public synchronized QueueEntry take() {
        // Waits while every entry is taken or the queue is paused; an interrupt returns null only
        // when shutdown set cancelled, otherwise waiting resumes.
        while (entries.size() == nextIndex || paused) {
            try {
                log("get Thread wait");
                worker.state = WorkerState.Waiting;
                wait();
            } catch (InterruptedException ignored) {
                if (cancelled) {
                    return null;
                }
            }
        }
        // Removals are applied before picking the next entry and can leave nothing to take, in
        // which case null is returned.
        drainCancelQueue();
        if (entries.size() == nextIndex)
            return null;
        else
            return entries.get(nextIndex++);
    }

    public synchronized void pause() {
        paused = true;
        // Only a running job is cancelled; a waiting worker stays blocked because take checks
        // paused.
        switch (worker.state) {
            case Running:
                worker.cancelCurrentJob();
                break;
        }
    }

    public synchronized void cancelAll() {
        // While waiting, no job is using the lists, so they are cleared at once; otherwise
        // clearing is deferred to drainCancelQueue after the current job.
        switch (worker.state) {
            case Waiting:
                entries.clear();
                cancelQueue.clear();
                nextIndex = 0;
                break;
            case Running:
                clearPending = true;
                worker.cancelCurrentJob();
                break;
            case Canceling:
                clearPending = true;
                break;
        }
    }

    public synchronized void shutdown() {
        // cancelled must be set before requestStop interrupts the worker, so take returns null
        // instead of waiting again.
        cancelled = true;
        switch (worker.state) {
            case Waiting:
                worker.requestStop();
                break;
            case Running:
                worker.cancelCurrentJob();
                worker.requestStop();
                break;
            case Canceling:
                worker.requestStop();
                break;
        }
    }
}
