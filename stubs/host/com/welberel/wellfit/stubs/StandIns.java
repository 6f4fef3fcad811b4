package com.welberel.wellfit.stubs;

import android.content.Context;

/** Starts the stand-ins in stubs/ that the app talks to, for the start and for the tests. */
public class StandIns {

	public static void start(Context context) {
	}
}
