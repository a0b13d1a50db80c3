package com.ralnotia.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's open activities so that they can all be closed at once. Only weak references
 * are kept, so an activity closed some other way is not held in memory.
 */
public class SysApplication {

	private static SysApplication instance;

	private List<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();

	private SysApplication() {
	}

	/**
	 * Synchronized so two threads cannot each make an instance.
	 */
	public static synchronized SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		// Compared by identity, so adding the same activity twice keeps one reference.
		for (WeakReference<Activity> ref : activityList) {
			if (ref.get() == activity) {
				return;
			}
		}
		activityList.add(new WeakReference<Activity>(activity));
	}

	/** Finishes every kept activity and forgets them all. */
	public void finishAllActivity() {
		List<WeakReference<Activity>> toFinish;
		synchronized (this) {
			// Copied and cleared under the lock, then finished outside it, so an activity that
			// calls addActivity while finishing does not change the list being walked.
			toFinish = new ArrayList<WeakReference<Activity>>(activityList);
			activityList.clear();
		}
		for (WeakReference<Activity> ref : toFinish) {
			Activity activity = ref.get();
			// Collected or already finishing activities are skipped.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Leaves the app: its activities are finished. The process itself is not killed; Android ends
	 * it when it needs the memory.
	 */
	public void exit() {
		finishAllActivity();
	}

}
