/*
 * Tracks which activities are between resume and stop: each is added when resumed and removed when
 * stopped, so isAnyActivityVisible is true while at least one is in that range.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class CCBWActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = MainActivity.TAG_PREFIX + "CCBWActivityCallbacks";

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Entries are kept per instance, so a stopped instance leaves a second visible instance
        // of the same class counted.
        visibleActivities.add(activity);
        Log.d(TAG, "onActivityResumed: " + activity.getLocalClassName());
    }
    public void onActivityPaused(Activity activity) {
    }


    @Override
    public void onActivityStopped(Activity activity) {
        // Removing on stop rather than on pause keeps an activity counted while it is paused but
        // still partly visible.
        visibleActivities.remove(activity);
        Log.d(TAG, "onActivityStopped: " + activity.getLocalClassName());
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityDestroyed(Activity activity) {}

    private Set<Activity> visibleActivities = new HashSet<>();
    public boolean isAnyActivityVisible() {
        return !visibleActivities.isEmpty();
    }

}
