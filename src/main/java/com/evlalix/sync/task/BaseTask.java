/*
 * Base for one background job run as a Runnable. run() calls the subclass's execute(), maps each
 * exception type to a numeric code, and reports through complete() or fail(). Those fill the
 * TaskResult and send it to the caller's Handler in the Message obtained at construction.
 * JobExceptions go to the subclass's onError, which in the tasks shown forwards to handleError
 * with a task-specific fallback code. All tasks share the static HumyoApi and its RequestRegistry,
 * and the request registered under jobName is aborted and removed in the finally block whether
 * execute succeeded or not.
 */
package com.evlalix.sync.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

import com.evlalix.sync.api.HumyoApi;
import com.evlalix.sync.api.HumyoApi.RequestRegistry;
import com.evlalix.sync.util.ValueUtils.SafeLog;

abstract class BaseTask implements Runnable {
	
	protected static DataManager settings = DataManager.getInstance();
	protected static HumyoApi jobManager = HumyoApi.getInstance();
	protected static RequestRegistry jobState = jobManager.getRequestRegistry();
	
	/**
	 * When true, a result is sent only if handler is the very object held in
	 * DataManager.resultHandler at send time; otherwise it is dropped silently.
	 */
	protected boolean checkHandler = true;
	
	protected Handler handler = null;
    /**
     * Obtained once in the constructor from handler; stays null when no handler is given, and then
     * notifyHandler sends nothing.
     */
    protected Message message = null;
	protected String jobName = null;
	protected String errorText = null;
    protected String resultText = null;
    protected TaskResult result = new TaskResult();
	protected String url = null;
	
	protected HttpRequestBase request = null;
	
	// abstract method which should be implemented by its subclasses
	public abstract void execute() throws Exception;
	
	public BaseTask(String jobName, Handler handler, String url, Object data) {
		this(jobName, url);
		this.jobName = jobName;
		this.handler = handler;
		this.url = url;
		if (handler != null) {
		    this.message = handler.obtainMessage();
		}
        result.setName(jobName);
        result.setData(data);
	}

	public BaseTask(String jobName, String url) {
		this.jobName = jobName;
		this.url = url;
	}
	
	protected abstract void onError(JobException cause);
	
	protected void onCleanup() {
		// hook for releasing resources; does nothing by default
	}
	
	public void finish(int error) {
	    fail(error, null);
	}
	
	/**
	 * finishStatus becomes Message.what and the shared result becomes Message.obj.
	 */
	public void complete(int finishStatus, Object resultObject) {
	    // Nothing is reported while the registry marks jobName as cancelled.
	    if (!jobManager.getRequestRegistry().isCancelled(jobName)) {
            result.setSuccess(true);
            result.setResultObject(resultObject);
            notifyHandler(finishStatus);
        }
	}
	
	public void fail(int error, String message) {
	    SafeLog.warn("SafeSync.RunTasks", "job error: " + error);
	    if (!jobManager.getRequestRegistry().isCancelled(jobName)) {
	        result.setSuccess(false);
	        if (!TextUtils.isEmpty(message)) {
	            result.setMessage(message);
	        }
	        notifyHandler(error);
	    }
	}
	 
	/**
	 * Example with fallback 33: JobException(51) is reported as 51, JobException(53) as 33, and
	 * JobException(52) sends nothing.
	 */
	protected void handleError(JobException cause, int error) {
		// code 52 is not reported; 53 and 54 are reported with the task's own error code
		final int job_error = cause.getCode();
		if (job_error != 52) {
			if (job_error != 54 &&
					job_error != 53) {
				error = job_error;
			}

			fail(error, cause.getErrorMessage());
		}
	}
	
	public String getJobName() {
		return jobName;
	}

	public void notifyHandler(int code) {
		if (handler != null) {
			if (checkHandler) {
				Handler resultHandler = DataManager.resultHandler;
				if (resultHandler == null)
					return;
				if (!handler.equals(resultHandler))
					return;
			}
			
			if (message != null) {
				message.what = code;
				message.obj = result;
				message.sendToTarget();
			}
		}
	}
	
	public HttpRequestBase getRequest() {
		return request;
	}

	@Override
	public void run() {
		// Catch clauses go from specific to general: InterruptedIOException, UnknownHostException,
		// SocketException and SSLPeerUnverifiedException are IOExceptions and must precede the
		// IOException clause to keep their own codes.
		try {
			execute();
		}
        catch (JobException e) {
            e.printStackTrace();
            onError(e);
        }
		catch (JSONException e) {
			e.printStackTrace();
			finish(18);
		}
		catch (InterruptedIOException e) {
			e.printStackTrace();
			finish(10002);
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			finish(10019);
		}
		catch (SocketException e) {
			e.printStackTrace();
			finish(10021);
		}
		catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
			finish(10003);
		}
		catch (IOException e) {
			e.printStackTrace();
			finish(10002);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			finish(10001);
		}
		finally {
		    // onCleanup runs before the registry abort and removal, which happen on success as
		    // well as on failure.
		    onCleanup();
		    final RequestRegistry registry = jobManager.getRequestRegistry();
		    registry.abortRequest(jobName);
		    registry.removeRequest(jobName);
		}
	}
}
