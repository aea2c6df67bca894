/*
 * Wraps a move in a MoveRequest built at construction. execute passes it to jobManager.moveNode,
 * and a JobException is reported through handleError with 21. checkHandler keeps the base class's
 * value.
 */
package com.evlalix.sync.task;

import android.os.Handler;

import com.evlalix.sync.util.HttpManager.MoveRequest;

/**
 * Renames or moves a node from path to newPath.
 */
class MoveNodeTask extends BaseTask {

	// rename or move file
	public MoveNodeTask(String jobName, Handler resultHandler, String path, String newPath, Object data) {
		super(jobName, resultHandler, path, data);
		// execute casts request back to MoveRequest, so the field must keep this type.
		request = new MoveRequest(path, newPath);
	}
	
	@Override
	protected void onError(JobException cause) {
		handleError(cause, 21);
	}
	
	@Override
	public void execute() throws Exception {
		jobManager.moveNode((MoveRequest) request, jobName);
		// 20 is reported whenever moveNode returns normally. No status is checked here.
		complete(20, null);
	}
}
