/*
 * Keeps one process-wide visibility flag in a static field, false until setIsVisible is first
 * called.
 */
package com.dalrivio.callcontrolforbroadworks;

public class VisibilityManager
{
    private static boolean mIsVisible = false;

    public static void setIsVisible(boolean isVisible)
    {
        mIsVisible = isVisible;
    }
    public static boolean getIsVisible()
    {
        return mIsVisible;
    }
}
