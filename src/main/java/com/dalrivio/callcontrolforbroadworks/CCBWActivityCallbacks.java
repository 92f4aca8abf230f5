package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Records which activity classes are between resume and stop, to tell whether the app has anything
 * on screen.
 */
public class CCBWActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = MainActivity.TAG_PREFIX + "CCBWActivityCallbacks";

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Entries are kept per class, with instances tracked as well, so a class's entry is
        // removed only when its last visible instance stops.
        visibleInstances.add(activity);
        visibleActivities.add(activity.getClass());
        Log.d(TAG, "onActivityResumed: " + activity.getLocalClassName());
    }
    public void onActivityPaused(Activity activity) {
    }


    @Override
    public void onActivityStopped(Activity activity) {
        visibleInstances.remove(activity);
        boolean classStillVisible = false;
        for (Activity other : visibleInstances) {
            if (other.getClass() == activity.getClass()) {
                classStillVisible = true;
            }
        }
        if (!classStillVisible) {
            visibleActivities.remove(activity.getClass());
        }
        Log.d(TAG, "onActivityStopped: " + activity.getLocalClassName());
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityDestroyed(Activity activity) {}

    private Set<Class<? extends Activity>> visibleActivities = new HashSet<>();
    private final Set<Activity> visibleInstances = new HashSet<>();
    public boolean isAnyActivityVisible() {
        return !visibleActivities.isEmpty();
    }

}
