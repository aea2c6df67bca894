/*
 * Wraps a file stream for upload, starting at an offset, and reports progress for a task.
 * Percentages go out through api.sendMessage with code 11 and a TaskResult named after the task
 * id. Reads also mark the task as running in the api's RequestRegistry. Once the registry reports
 * the task cancelled, reading stops by returning -1. Progress is sent on the first non-empty bulk
 * read and then on every 14th.
 */
package com.evlalix.sync.util;

import android.os.Handler;

import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.task.TaskResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {

    private Handler handler = null;

    /**
     * The api with which to send progress notifications.
     *
     */
    private HumyoApi api = null;

    private String taskId = null;

    /**
     * Set to length + 1, so division by it never divides by zero, even when length is 0.
     */
    private long totalLength = 0L;

    /**
     * Tracks how many bytes have been read.
     *
     */
    private long bytesRead = 0L;

    private int lastRead = 0;

    /**
     * Counts non-empty bulk reads. Every 4th read refreshes the running flag, and the 14th sends
     * progress and resets the count.
     */
    private int updateCounter = 0;

    /**
     * Wrapped stream.
     *
     */
    private InputStream stream = null;

    private HumyoApi.RequestRegistry tracker = null;

    /**
     * Makes the first non-empty read send progress at once instead of waiting for 14 reads.
     */
    private boolean notified = false;

    /**
     * Wraps the file's input stream, starts at the given offset and tracks
     * the read progress.
     *
     * @param src           file to read
     * @param api           the api that sends the progress notifications and holds the cancel requests
     * @param offset        points to first byte to be read and progress tracked from
     * @param length        the length the progress is tracked against
     */
    public ProgressInputStream(File src, HumyoApi api, Handler handler, String taskid, long offset, long length) {
        try {
            ValueUtils.identity(src);

            stream = new FileInputStream(src);

            // calculate the total length the progress is tracked against
            totalLength = length + 1L;

            this.api = api;
            this.handler = handler;
            taskId = taskid;
            bytesRead = offset;
            // Calling this here means a null api fails in the constructor, not in a later read.
            tracker = api.getRequestRegistry();

            // Skip the requested number of bytes; skip() may skip fewer bytes
            // than requested, so keep trying until all of them are skipped
            while (offset != 0L) {
                offset -= stream.skip(offset);
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception, such as FileNotFoundException, without wrapping it,
            // even though the constructor declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read() throws IOException {
        // still increment the byte counter in case this method is used
        bytesRead++;
        // The single-byte read neither checks for cancellation nor sends progress.
        tracker.setRunning(this.taskId, true);
        return stream.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        // check if there is an interruption request
        if(tracker.isCancelled(this.taskId)){
            // return EOF
            return -1;
        }

        lastRead = stream.read(b, off, len);

        if (lastRead > 0) {

            // update the progress
            bytesRead += lastRead;

            updateCounter++;

            if(updateCounter % 4 == 0){
                tracker.setRunning(this.taskId, true);
            }

            if (updateCounter >= 14) {
                TaskResult result = new TaskResult();
                result.setName(taskId);
                // Integer percent. For example, with offset 0 and length 999, totalLength is 1000,
                // so after 250 bytes the value is 25000 / 1000 = 25.
                result.setResultObject(new Integer((int) (((bytesRead * 100) / totalLength) %
                        100)));
                api.sendMessage(handler, 11,
                        result);
                updateCounter = 0;
                notified = true;
            }
            if(!notified){
                notified = true;
                // update the progress
                TaskResult result = new TaskResult();
                result.setName(taskId);
                result.setResultObject(new Integer((int) (((bytesRead * 100) / totalLength) %
                        100)));
                api.sendMessage(handler, 11,
                        result);
            }
        }
        return lastRead;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the compiler accepts throwing a checked
        // exception undeclared. The return type only lets callers write "throw sneakyThrow(...)";
        // the method never returns.
        throw (T) thrown;
    }
}
