package com.welberel.wellfit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.welberel.wellfit.DownloadHistoryService;
import com.welberel.wellfit.WellfitService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part in running the app's services, which Robolectric leaves to its host: one
 * instance of each service, handed to every bindService, and started services run with their intents.
 */
public class ServiceHost {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	public static void install(Application app) {
		// a fresh install runs in a fresh process: the previous one's services end first
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				controller.destroy();
			} catch (IllegalArgumentException receiverGoneWithPreviousApp) {
			}
		}
		services.clear();
		for (Class<? extends Service> cls : new Class[] {WellfitService.class, DownloadHistoryService.class}) {
			ServiceController<? extends Service> controller = controller(cls, new Intent(app, cls));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
					new ComponentName(app, cls), controller.get().onBind(new Intent(app, cls)));
		}
	}

	/** Runs the services that the app has started since the last call. */
	public static void runStartedServices(Application app) throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // an implicit intent to another app's service, not installed here
			}
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			controller(cls, intent).withIntent(intent).startCommand(0, ++startId);
		}
	}

	public static <T extends Service> T get(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		return controller == null ? null : cls.cast(controller.get());
	}

	private static ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		return controller;
	}
}
