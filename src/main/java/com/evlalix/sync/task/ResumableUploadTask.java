/*
 * Uploads a local file to a remote URL with an HTTP PUT, either as a fresh upload under a name not
 * yet used on the server or as a continuation from the length the server already holds. In
 * resumable mode it first removes a partial remote file named in saved upload prefs, probes for a
 * free name with HEAD requests, and saves the new upload in settings before sending. Otherwise a
 * single HEAD decides whether to start at zero or at the server's length. Each request in flight
 * is registered with jobState so it can be aborted. Errors become a result code for finish, and
 * the finally block uses that code and the registry's cancel and complete flags to decide whether
 * to clear prefs, delete the local file and remove the server's partial copy.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.api.FileHeaders;
import com.evlalix.sync.api.RequestHandle;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Timer;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;

class ResumableUploadTask extends BaseTask
{
    /**
     * Chooses the path in run: true picks a free name and starts at byte zero, false resumes at
     * the length the server reports.
     */
    boolean resumable = true;

    /**
     * A daemon timer, so its thread does not keep the process alive on its own.
     */
    Timer timer = new Timer(true);


    private String baseUrl = null;

    private String fileName = null;

    private String localPath = null;

    /**
     * Allows the local file to be deleted in finally; it is reset after the first deletion so the
     * second deletion block is skipped.
     */
    private boolean deleteLocalOnFailure = false;

    public ResumableUploadTask(String jobName, Handler handler, final String localPath, final String baseUrl,
                               final String fileName, boolean resumable, boolean deleteLocalOnFailure, Object extra)
    {
        super(jobName, handler, null, extra);

        // run replaces this with a PUT aimed at the final target URI.
        this.request = new HttpPut();
        this.resumable = resumable;
        this.fileName = fileName;
        this.localPath = localPath;
        this.baseUrl = baseUrl;
        this.deleteLocalOnFailure = deleteLocalOnFailure;
    }


    /**
     * Left empty; the upload work is in run.
     */
    @Override
    public void execute()
    {
    }


    @Override
    public void run()
    {
        JobTimeoutTask checkJob = new JobTimeoutTask(timer, jobName, jobState);

        jobManager.getRequestRegistry().setRunning(jobName, true);

        // The timeout check first runs after 4 seconds, then every 24 seconds.
        timer.schedule(checkJob, 4000L, 24000L);

        // Get target Uri
        String targetUri = null;

        // Whether the upload prefs and the local file are dropped when the job ends
        boolean clearPrefs = false;
        // Success leaves this true, so the local file is also deleted after a completed upload
        // when deleteLocalOnFailure is set.
        boolean deleteLocal = true;

        try
        {
            long uploadLength;

            if (resumable)
            {
                // check for resume job
                DataManager.ResumeTask resumeTask = settings.readUploadPrefs();
                // A saved localPath means an earlier resumable upload never reached the point
                // where prefs are cleared.
                if (resumeTask.localPath != null)
                {
                    SafeLog.logger.warn("SafeSync.RunTasks", "resume job detected before doing upload!");

                    // Clearing before the delete means a failing delete is not repeated on the
                    // next run.
                    settings.clearUploadPrefs();

                    DeletePartialTask deleteTask = new DeletePartialTask(jobName, handler, resumeTask.remotePath, null);

                    // set the request that this job is using
                    jobState.updateRequest(jobName, deleteTask.request);

                    // Delete errors are only logged; the upload goes on unless the job was
                    // cancelled or stopped meanwhile.
                    try
                    {
                        deleteTask.execute();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        SafeLog.logger.warn("SafeSync.RunTasks", "before upload delete resume task error");
                    }

                    if (jobManager.getRequestRegistry().isCancelled(jobName))
                    {
                        throw new JobException(14);
                    }

                    if (!jobManager.getRequestRegistry().isRunning(jobName))
                    {
                        throw new JobException(10002);
                    }
                }

                /**
                 * 查找目标文件名总可用的文件名
                 */
                fileName = findAvailableName(baseUrl, fileName);
                // The name is appended directly, so baseUrl must already end with a separator.
                targetUri = baseUrl + fileName;

                // Saved before the PUT so that an interrupted run is found by readUploadPrefs next
                // time.
                settings.saveUploadTask(localPath, targetUri, deleteLocalOnFailure);

                uploadLength = 0L;
            }
            else
            {
                // In this mode baseUrl is already the full target.
                targetUri = baseUrl;

                /**
                 * check with a HEAD request whether the destination exists already
                 */
                HttpHead headRequest = new HttpHead(targetUri);
                jobState.updateRequest(jobName, headRequest);
                FileHeaders entity = jobManager.headFile(null, headRequest, jobName);
                int statusCode = entity.getStatusCode();

                // 404 starts at zero, 200 resumes from the reported length, and any other status
                // fails with code 13.
                if (statusCode == HttpStatus.SC_NOT_FOUND)
                {
                    uploadLength = 0L;
                }
                else if (statusCode != HttpStatus.SC_OK)
                {
                    throw new JobException(13);
                }
                else
                {
                    // Resuming also requires DataManager.isEpochDate to accept the existing file's
                    // headers.
                    if (DataManager.isEpochDate(entity) == false)
                    {
                        throw new JobException(10023);    // required date not given by server.
                    }

                    uploadLength = entity.getFileLength();
                }
            }


            // Execute put request
            request = new HttpPut(targetUri);
            request.addHeader("X-Humyo-Create-Dirs", "1");

            // Registering the PUT lets an abort reach the transfer itself.
            jobState.updateRequest(jobName, request);

            // uploadLength is the starting offset worked out above.
            jobManager.putFile(localPath, (HttpPut) request, uploadLength, handler, jobName);

            // reset the upload prefs
            settings.clearUploadPrefs();

            // Reported only after prefs are cleared, so a finished upload is not seen as
            // resumable.
            complete(12, null);
        }
        catch (UnknownHostException ex)
        {
            // Neither prefs nor the local file are removed after a host lookup failure.
            deleteLocal = false;
            finish(10019);
        }
        catch (JobException ex)
        {
            int code = ex.getCode();
            // Listed codes clear prefs and delete the local file; all others keep both. Codes 52
            // and 14 keep both if the registry already marks the job complete.
            if (code == 52 || code == 14 || code == 10016 || code == 10018 || code == 51 || code == 50
                    || code == 10015 || code == 10023 || code == 10007 || code == 53)
            {
                clearPrefs = true;
                deleteLocal = true;
            }
            else
            {
                clearPrefs = false;
                deleteLocal = false;
            }

            if ((code == 52 || code == 14) && jobManager.getRequestRegistry().isCompleteOk(jobName))
            {
                clearPrefs = false;
                deleteLocal = false;
            }

            // Code 52 is reported as 14 and 53 as 13; others pass through unchanged.
            if (code == 52)
            {
                finish(14);
            }
            else if (code == 53)
            {
                finish(13);
            }
            else
            {
                finish(code);
            }
        }
        catch (InterruptedIOException ex)
        {
            ex.printStackTrace();
            deleteLocal = false;
            finish(10002);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            SafeLog.logger.debug("SafeSync.RunTasks", "network exception");
            deleteLocal = false;
            finish(10002);
        }
        catch (Exception ex)
        {
            deleteLocal = false;
            ex.printStackTrace();
            finish(10001);
        }
        finally
        {
            // Tracks the first clear so that the cancel branch, which can set clearPrefs again,
            // does not clear twice.
            boolean prefsCleared = false;
            if (clearPrefs)
            {
                settings.clearUploadPrefs();
                prefsCleared = true;
            }

            if (deleteLocal && deleteLocalOnFailure)
            {
                try
                {
                    new File(localPath).delete();
                }
                catch (Exception e)
                {
                }
                deleteLocalOnFailure = false;
            }

            // A cancelled job that did not complete overrides the earlier choice: it reports 14
            // and forces clearing and deletion, though deletion still needs deleteLocalOnFailure
            // to be set.
            if (jobManager.getRequestRegistry().isCancelled(jobName))
            {
                SafeLog.logger.debug("SafeSync.RunTasks", "Cancel current job!");
                if (!jobManager.getRequestRegistry().isCompleteOk(jobName))
                {
                    notifyHandler(14);
                    deleteLocal = true;
                    clearPrefs = true;
                }
            }

            if (clearPrefs && !prefsCleared)
            {
                SafeLog.logger.debug("SafeSync.RunTasks", "Interrupt upload through exception!!");
                settings.clearUploadPrefs();
            }

            if (deleteLocal && deleteLocalOnFailure)
            {
                SafeLog.logger.debug("SafeSync.RunTasks", "Interrupt upload through exception!");
                try
                {
                    new File(localPath).delete();
                }
                catch (Exception e)
                {
                }
            }

            // The job's own request is aborted before any cleanup request starts.
            jobManager.getRequestRegistry().abortRequest(jobName);

            // a cancelled upload leaves a partial file on the server that has to be removed
            if (jobManager.getRequestRegistry().isCancelled(jobName) && !jobManager.getRequestRegistry().isCompleteOk(jobName))
            {
                SafeLog.logger.debug("SafeSync.RunTasks", "Doing remote clean task!");
                // targetUri stays null if the failure came before it was set, for example in the
                // pre-upload delete or name search.
                if (targetUri != null)
                {
                    // A separate random job name keeps the clean request apart from the aborted
                    // job's entry.
                    String cleanJobName = DataManager.randomId();
                    DeletePartialTask cleanTask = new DeletePartialTask(cleanJobName, handler, targetUri, null);
                    jobManager.getRequestRegistry().putRequest(cleanJobName, new RequestHandle(cleanTask.request));
                    try
                    {
                        cleanTask.execute();
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        jobState.abortRequest(cleanJobName);
                        jobState.removeRequest(cleanJobName);
                    }
                }
            }

            // The job entry is removed last, after the cancel and complete checks above have read
            // it.
            jobManager.getRequestRegistry().removeRequest(jobName);
        }

    }


    @Override
    protected void onError(JobException ex)
    {
    }



    /**
     * Probes baseUrl plus a candidate with HEAD up to ten times and takes the first 404; any other
     * status counts as taken. For "report.pdf" it tries report.pdf, report(1).pdf through
     * report(9).pdf, and if all are taken it falls back to the original name.
     */
    private String findAvailableName(final String baseUrl, final String name) throws Exception
    {
        // Find a basename that isn't used on the server.
        String basename = name, postfix = "";
        int splitAt = basename.lastIndexOf(".");
        // Requiring splitAt > 0 keeps names like ".profile" whole; "a.tar.gz" splits into "a.tar"
        // and ".gz".
        if (splitAt > 0)
        {
            basename = name.substring(0, splitAt);
            postfix = name.substring(splitAt);
        }

        String itemName = name;
        int pass = 0, maxAttempts = 10;
        boolean nameAvailable = false;

        SafeLog.logger.debug("SafeSync.RunTasks", "checking name for " + name);

        // One HEAD object is reused and registered once, so an abort reaches every probe.
        HttpHead headRequest = new HttpHead();
        jobState.updateRequest(jobName, headRequest);

        while (pass++ < maxAttempts)
        {
            // URI.create throws IllegalArgumentException on illegal characters, which run catches
            // as a general Exception and ends with 10001.
            URI u = URI.create(baseUrl + itemName);
            headRequest.setURI(u);

            FileHeaders entity = jobManager.headFile(null, headRequest, jobName);

            if (HttpStatus.SC_NOT_FOUND == entity.getStatusCode())
            {
                nameAvailable = true;
                break;
            }

            itemName = basename + "(" + pass + ")" + postfix;
        }

        if (nameAvailable == false)
        {
            itemName = name;
        }

        SafeLog.logger.debug("SafeSync.RunTasks", "checking name finished");

        return itemName;
    }
}
