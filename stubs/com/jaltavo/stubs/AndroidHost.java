/*
 * Drives services and the main looper for Robolectric tests: step() starts or stops the services
 * recorded by the shadow application, then idles the looper.
 */
package com.jaltavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the host's part that Robolectric leaves out: it starts a service that startService
 * asked for (resolved through the manifest), destroys it on stopService, fires due alarms and runs
 * the main looper.
 */
public class AndroidHost {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public AndroidHost() {
		ShadowAlarmManager.setAutoSchedule(true);
	}

	/** Runs the host for the given real time. */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs the host until done holds, at most 5 s; says whether it holds. */
	public boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			step();
			Thread.sleep(5);
		}
		return done.getAsBoolean();
	}

	/** Moves the clock on, firing the alarms that fall due. */
	public void advance(long millis) {
		step();
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		step();
	}

	private void step() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			String name = serviceName(app, intent);
			if (name == null) {
				continue;
			}
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(serviceClass(name), intent).create();
				services.put(name, service);
			}
			// Every start passes flags 0 and startId 1, whereas Android gives each start a new,
			// rising startId.
			service.withIntent(intent).startCommand(0, 1);
		}
		while ((intent = host.getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(serviceName(app, intent));
			if (service != null) {
				service.destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String serviceName(Application app, Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null ? null : info.serviceInfo.name;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(name, e);
		}
	}
}
