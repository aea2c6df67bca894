/*
 * Runs one server operation, supplied by a subclass's doWork, inside a retry loop on the calling
 * thread. execute records that thread and calls doWork. On an exception it aborts the current
 * request, then either stops as cancelled, maps the failure to a message and rethrows, or waits
 * and loops again. cancel may be called from another thread: it sets the volatile flag and,
 * depending on state, aborts the request or interrupts the worker. Callers read the outcome from
 * execute's return value, then call notifySuccess or notifyFailure, and call reset before running
 * the same instance again.
 */
package com.evlalix.sync.transfer;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Abstract base class for the different server commands.
 */

public abstract class Command {

	/**
	 * Log tag shared with SessionTokenRunner.
	 */
	static final String logTag = "c";

	private CommandCallback callback;

	//Internal State of command
	public enum State {
		Waiting, Executing, Retrying, Finish
	};
	// Final Result of command
	public enum Result {Unkown, Successful, Failed, Cancelled};

	/**
	 * Volatile because cancel normally runs on a thread other than the one inside execute; both
	 * the loop and subclasses poll it.
	 */
	protected volatile boolean cancelled;
	protected State state;
	protected Result result;
	protected String errorMessage;

	protected ServerAccount account;
	/**
	 * Set by subclasses in doWork and kept here so that cancel and the failure path can abort it.
	 */
	protected HttpUriRequest request;
	/* Stuff for retrying commands on failure */
	private int maxRetries = -1;
	private int retryCount = 0;
	/**
	 * Base delay for computeBackoff, doubled on each retry.
	 */
	private int retryDelayMs = 3000;
	/**
	 * Applied only when maxRetries is not -1, and measured from the start of execute, not from the
	 * latest attempt.
	 */
	private long maxRetryPeriodMs = 10 * 60 * 1000; // 10minutes
	/**
	 * The thread that called execute; cancel interrupts it in the Retrying state to wake it from
	 * the backoff sleep.
	 */
	private Thread workerThread;

	public Command(ServerAccount account, CommandCallback callback) {
		this.cancelled = false;
		this.state = State.Waiting;
		this.result = Result.Unkown;
		this.account = account;
		this.callback = callback;
	}

	/**
	 * Implement the work to do for this command. Irrespective of its success or
	 * failure, a previously scheduled cancel must quickly interrupt this method
	 * and cause 'doWork' to return. This will typically be done using an
	 * InterruptedException, but your code shouldn't rely on that to
	 * automatically happen - if you block somewhere without polling the
	 * 'cancelled' flag then you may never return.
	 */
	protected abstract void doWork() throws Exception;

	/**
	 * If set, failures that can be retried will cause up to n retry attempts;
	 * -1 means no limit.
	 */
	public void setMaxRetries(int retries) {
		maxRetries = retries;
	}

	/**
	 * Marks the command as cancelled and aborts the running request. While
	 * retrying, the worker thread is interrupted as well.
	 */
	public void cancel() {
		cancelled = true;
		result = Result.Cancelled;
		// result becomes Cancelled in every state, including Finish, so a later execute on a
		// finished command returns Cancelled. In Waiting nothing is aborted; the loop in execute
		// sees the flag before the first attempt.
		switch (state) {
		case Executing:
			if (request != null && !request.isAborted()) {
				request.abort();
			}
			break;
		case Retrying:
			if (request != null && !request.isAborted()) {
				request.abort();
			}

			if (workerThread != null && workerThread.isAlive()) {
				// The interrupt wakes Thread.sleep in scheduleRetry, which catches it there;
				// execute's loop then sees the cancelled flag on its next pass.
				workerThread.interrupt();
			}
			break;
		}
	}

	/**
	 * This method is exposed so that subclasses can perform additional cleanup
	 * in the event a cancel is detected.
	 */
	protected void onCancelled() {
	}

	/**
	 * Execute a command on the server. This method will not return until the
	 * job is finished (with success or failure), or cancelled.
	 */
	public Result execute() throws Exception {
		// A finished command returns its stored result without running again; reset must be called
		// first to rerun it.
		if (state == State.Finish) {
			return result;
		}
		// Never changes, so the loop ends only through return, break or throw.
		final boolean isFinished = false;
		Exception error = null;
		// Recorded so that cancel can interrupt this thread while it sleeps between retries.
		workerThread = Thread.currentThread();
		long startTimeMs = System.currentTimeMillis();

		while (!isFinished) {
			// Checked before every attempt, including the first, so a command cancelled while
			// Waiting never calls doWork.
			if (cancelled) {
				// Don't throw an exception as it'll get treated like a failure
				Log.d(logTag, "Command Cancel!");
				onCancelled();
				break;
			}
			try {
				state = State.Executing;
				doWork();
				// We got here so job completed
				state = State.Finish;
				result = Result.Successful;
				return result;
			} catch (Exception e) {
				// Make sure that any lower-level calls also get aborted, not
				// just that one
				if (request != null && !request.isAborted()) {
					request.abort();
				}
				// An InterruptedException from doWork counts as a cancel even if cancel was never
				// called; result then stays as it was, Unkown on a first run.
				if (e instanceof InterruptedException || cancelled) {
					// Don't attempt to notify the callback bc we were cancelled
					Log.d(logTag, "Command Cancel!");
					onCancelled();
					break;
				} else {
					// A null from handleFailure means a retry was scheduled and the loop calls
					// doWork again. Otherwise the returned exception, which is e itself, ends the
					// command as Failed.
					error = handleFailure(e, startTimeMs);
					if (error != null) {
						state = State.Finish;
						result = Result.Failed;
						throw error;
					}
				}
			}
		}
		// Reached only through a cancel break, so result is Cancelled whenever cancel() was the
		// trigger.
		return result;
	}

	/**
	 * Notify failure state to callback.
	 */

	public void notifyFailure() {
		// Passes errorMessage. It is set only for the mapped failures in handleFailure and stays
		// null when retries ran out.
		if (callback != null) {
			callback.onFailure(errorMessage);
		}
	}

	/**
	 * Notify success state to callback.
	 */

	public void notifySuccess() {
		// Fires only after a successful execute; a cancelled or failed command gets no success
		// callback.
		if (callback != null && result == Result.Successful) {
			callback.onSuccess();
		}
	}

	/**
	 * Modify the Job to the initial Waiting state before the job is scheduled
	 * again.
	 */
	public void reset() {
		// Also clears retryCount so the backoff restarts at the base delay; errorMessage and
		// workerThread are kept.
		state = State.Waiting;
		result = Result.Unkown;
		cancelled = false;
		retryCount = 0;
	}

	/**
	 * What are the failure cases and how do we handle them?
	 * 
	 * @param e
	 *            , the exception as meet
	 * @param startTimeMs, the time the command started executing
	 * @return null, if the command should be retried, otherwise the exception
	 *         to send back to the caller.
	 */
	private Exception handleFailure(Exception e, long startTimeMs) {
		Log.d(logTag, "Error = " + e.toString());
		
		// HttpException messages are read as status code strings, as UploadCommand throws them.
		// 507, 404 and 403 fail at once with a message; any other code, such as "500", goes to
		// scheduleRetry.
		if (e instanceof HttpException) {
			String errorMsg = e.getMessage();
			if (errorMsg.equals("507")) {
				errorMessage = "Server Storage is Full!";
			} else if (errorMsg.equals("404")) {
				errorMessage = "File Not Found!";
			} else if (errorMsg.equals("403")) {
				errorMessage = "Forbidden!";
			} else {
				return scheduleRetry(e, startTimeMs);
			}

		} else if (e instanceof IOException) {
			
			String errMsg = e.getMessage();

			// FileNotFoundException is a subclass of IOException, so it is tested inside this
			// branch; a full local disk is recognised by the message prefix.
			if (e instanceof FileNotFoundException) {
				errorMessage = "File Not Found!";
			} else if (errMsg != null && errMsg.startsWith("No space")) {
				errorMessage = "Local Storage is Full!";	
			} else {
				return scheduleRetry(e, startTimeMs);
			}
		} else {
			return scheduleRetry(e, startTimeMs);
		}
		// Reaching here means errorMessage was set and the failure is final.
		return e;
	}

	private Exception scheduleRetry(Exception e, long startTime) {
		// With maxRetries 2, failures at retryCount 0 and 1 schedule retries and the third failure
		// returns e, so doWork runs at most three times.
		if (retryCount >= maxRetries && maxRetries != -1) {
			return e;
		}
		if (maxRetries != -1) {
			long elapsedtime = System.currentTimeMillis() - startTime;
			if (elapsedtime >= maxRetryPeriodMs) {
				Log.d(logTag, "Retring has exceeded the max retry period:"
						+ maxRetryPeriodMs + ", so stop");
				return e;
			}
		}

		state = State.Retrying;

		try {
			//Refresh session token when meeting 401 unauthorized code.
			if ("401".equals(e.getMessage()) && !(this instanceof SessionCommand)) {
				account.clearCookies();
				refreshSession();
		
			} else {
				long delay = computeBackoff();
				Log.d(logTag, "Retrying" + ", Sleeping for " + delay + " ms");
				Thread.sleep(delay);
			}

		} catch (InterruptedException ex) {
			Log.d(logTag, "Sleeping Interrupted");
		}

		retryCount++;
		Log.d(logTag, "Retry Times:" + retryCount);
	
		// null tells execute to loop and call doWork again.
		return null;
	}

	// Session verification
	// Request a session token from server.
	private void refreshSession() throws InterruptedException {
		Log.d(logTag, "Invoke Command's getSessionToken()");
		// It has no callback and at most one retry; its own failures are logged by
		// SessionTokenRunner and not raised here.
		SessionCommand sentity = new SessionCommand(account, null);
		sentity.setMaxRetries(1);
		
		Thread sthread = new Thread(new SessionTokenRunner(this, sentity));
		// run() executes the session command on the calling thread
		sthread.run();

		// The thread is never started, so join returns at once. When run returns,
		// account.sessionToken holds the new token if the request succeeded.
		sthread.join();
	}

	private long computeBackoff() {
		long retryDelay = retryDelayMs;
		// exp backoff as: baseDelay * 2^retryCount
		long mult = (long) Math.pow(2, retryCount);
		retryDelay = retryDelay * mult;
		return retryDelay;
	}

}
