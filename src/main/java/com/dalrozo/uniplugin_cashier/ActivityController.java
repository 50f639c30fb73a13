/*
 * Holds one process-wide list of activities that add themselves to it, so that finishAllActivity
 * can finish each one that is not already finishing and then empty the list.
 */
package com.dalrozo.uniplugin_cashier;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the plugin's pages, so that all of them can be closed at once.
 */
public class ActivityController {

    private static final ActivityController sInstance = new ActivityController();

    private final List<Activity> mActivities = new ArrayList<>();

    private ActivityController() {
    }

    public static ActivityController getInstance() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : mActivities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing after the loop keeps finished pages from being held on to or finished again by
        // a later call.
        mActivities.clear();
    }
}
