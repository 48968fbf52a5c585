package positioning.core.impl.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ConditionVariable;

import java.lang.ref.WeakReference;

/**
 * Copies the given {@link BuildFlavor.AssetEntry} items on a worker thread and reports
 * the overall result to the listener.
 */

public class CopyTask extends AsyncTask<BuildFlavor.AssetEntry[], Void, Boolean> {
	
	/**
	 * Creates CopyTask instance.
	 * @param context The context used for copying; it is only weakly referenced.
	 * @param listener Listener notified with the result of the copy.
	 */
	public CopyTask(Context context, BuildFlavor.Timestamp listener) {
		this.contextRef = new WeakReference<Context>(context);	
		this.listener = listener;
	}
	
	
	@Override
	public Boolean doInBackground(BuildFlavor.AssetEntry[]... params) {
		Thread.currentThread().setName("CopyTask:AMGR");
		boolean result = false;

		try {
			Context context = this.contextRef.get();
			// A collected context ends the copy with false.
			if (null == context) {
				return Boolean.valueOf(result);
			}
			result = true;
			for(BuildFlavor.AssetEntry entry : params[0]) {
				// The loop keeps copying after an entry fails, and any failure makes the result
				// false.
				result &= BuildFlavor.copy(context, entry);
				// Cancellation is checked after each entry; the entry in progress still finishes.
				if (isCancelled()) {
					return Boolean.valueOf(false);
				}
			}
		} finally {
			// Opened on every exit, including an early return or an exception, so waiters are
			// never left blocked.
			this.done.open();
		}
		
		return Boolean.valueOf(result);
	}
	
	/** {@inheritDoc} */
	@SuppressWarnings("boxing")
	@Override
	public void onPostExecute(Boolean result) {
		this.listener.onFinished(result.booleanValue());
	}
	
	/** {@inheritDoc} */
	@SuppressWarnings("boxing")
	@Override
	public void onCancelled(Boolean result) {
		// A cancelled copy always reports false, whatever the partial result was.
		this.listener.onFinished(false);
	}
	
	
	/** Opened once the background work has finished. */
	public final ConditionVariable done = new ConditionVariable();
	
	/** Weak reference to the context of the task. */
	public final WeakReference<Context> contextRef;
	
	
	/** Listener notified with the result of the copy. */
	public final BuildFlavor.Timestamp listener;
}
