package com.dalrivio.callcontrolforbroadworks.BroadWorks;

/**
 * The Call Recording setting. Only used as the type of BroadworksSettings.mBroadWorksCallRecording.
 */
public class CallRecording {
}
