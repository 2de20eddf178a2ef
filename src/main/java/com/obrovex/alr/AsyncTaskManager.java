package com.obrovex.alr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs one Task at a time behind a CustomProgressDialog and reports the finished task to the
 * listener. The task survives a configuration change through retainTask/handleRetainedTask.
 */
public final class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener {

	private final Context mContext;
	private final OnTaskCompleteListener mTaskCompleteListener;
	private CustomProgressDialog mProgressDialog = null;
	private Task mAsyncTask = null;

	public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		mContext = context;
		mTaskCompleteListener = taskCompleteListener;
	}

	public void setupTask(Task asyncTask, String param) {
		setupTaskArr(asyncTask, new String[] {param});
	}

	/**
	 * Attaching the tracker shows the dialog at once; the parameters become the task's values.
	 */
	public void setupTaskArr(Task asyncTask, String[] params) {
		mAsyncTask = asyncTask;
		// Attached before execute, so the task never runs without a tracker.
		mAsyncTask.setProgressTracker(this);
		mAsyncTask.execute(params);
	}

	@Override
	public void onProgress(String message) {
		// A dialog shown over a finishing activity would have no window to attach to.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
			return;

		if (mProgressDialog == null) {
			mProgressDialog = new CustomProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			// Back and outside taps cannot cancel the dialog, so onCancel runs only when code
			// calls cancel on it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setOnCancelListener(this);
			mProgressDialog.setMessage(" ");
		}

		// Text is shown only for the tasks that publish it; the others keep the logo.
		if (message != null && message.length() > 0) {
			mProgressDialog.setTextMode(true);
			mProgressDialog.setMessage(message);
		}

		if (!mProgressDialog.isShowing()) {
			// If the window refuses the dialog, the task keeps running without it.
			try {
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onComplete() {
		closeDialog();
		// The field is cleared before the listener runs, so a listener that starts a new task
		// through setupTask keeps it.
		Task task = mAsyncTask;
		mAsyncTask = null;
		if (task != null)
			mTaskCompleteListener.onTaskComplete(task);
	}

	/**
	 * A cancelled task reports no result of its own, so the listener is told here.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cleared first, so a later onComplete finds no task and the listener hears of this task
		// only once.
		Task task = mAsyncTask;
		mAsyncTask = null;
		if (task != null)
			task.cancel(true);
		closeDialog();
		if (task != null)
			mTaskCompleteListener.onTaskComplete(task);
	}

	/**
	 * Detaches the running task from this manager so the next activity instance can take it
	 * over. Returns null when no task runs.
	 */
	public Object retainTask() {
		if (mAsyncTask != null)
			mAsyncTask.setProgressTracker(null);
		closeDialog();
		return mAsyncTask;
	}

	/**
	 * Takes over a task kept by retainTask. A task that already finished reports at once.
	 */
	public void handleRetainedTask(Object instance) {
		if (instance instanceof Task) {
			mAsyncTask = (Task) instance;
			// Anything that is not a Task, null included, is ignored.
			mAsyncTask.setProgressTracker(this);
		}
	}

	public void dismissAllDialog() {
		// The task stays referenced here but has no tracker attached.
		if (mAsyncTask != null)
			mAsyncTask.setProgressTracker(null);
		closeDialog();
	}

	private void closeDialog() {
		if (mProgressDialog != null) {
			try {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Nulled even if dismiss failed, so the next onProgress builds a fresh dialog.
			mProgressDialog = null;
		}
	}
}
