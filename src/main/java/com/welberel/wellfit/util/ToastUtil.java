/*
 * Shows a toast from any thread by running on the main looper or posting there; a null context or
 * show false does nothing.
 */
package com.welberel.wellfit.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** show false: nothing is shown; longDuration picks LENGTH_LONG. Safe from any thread. */
	public static void show(final Context context, final String text, boolean show, final boolean longDuration) {
		if (!show || context == null) return;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		};
		// Already on the main thread: the toast runs now instead of waiting in the queue.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
