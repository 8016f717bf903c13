package talvevex.talvevexNotesADC.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Helper class to ensure the correct execute of an AsyncTask is used
 * depending on the API level
 * 
 */
public class ASyncTaskHelper {

	/**
	 * Execute an AsyncTask in parallel
	 * 
	 * @param task
	 *            the task
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <A, B, C> void executeInParallell(AsyncTask<A, B, C> task) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HoneycombExecutor.executeInParallell(task);
		} else {
			task.execute((A[]) null);
		}
	}

	/**
	 * Execute an AsyncTask in parallel
	 * 
	 * @param task
	 *            the task
	 * @param params
	 *            the params
	 */
	public static <A, B, C> void executeInParallell(AsyncTask<A, B, C> task,
			A... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HoneycombExecutor.executeInParallell(task, params);
		} else {
			task.execute(params);
		}
	}

	/**
	 * Execute an AsyncTask serially
	 * 
	 * @param task
	 *            the task
	 */
	public static <A, B, C> void executeSerial(AsyncTask<A, B, C> task) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HoneycombExecutor.executeInSerial(task);
		} else {
			task.execute((A[]) null);
		}
	}

	/**
	 * Execute an AsyncTask serially
	 * 
	 * @param task
	 *            the task
	 * @param params
	 *            the params
	 */
	public static <A, B, C> void executeSerial(AsyncTask<A, B, C> task,
			A... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HoneycombExecutor.executeInSerial(task, params);
		} else {
			task.execute(params);
		}
	}

	/**
	 * Honeycomb specific implementation
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class HoneycombExecutor {

		static <A, B, C> void executeInParallell(AsyncTask<A, B, C> task) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		}

		static <A, B, C> void executeInParallell(AsyncTask<A, B, C> task,
				A... params) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}

		static <A, B, C> void executeInSerial(AsyncTask<A, B, C> task) {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
		}

		static <A, B, C> void executeInSerial(AsyncTask<A, B, C> task,
				A... params) {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		}

	}

}
