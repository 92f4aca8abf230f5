package com.dalrivio.callcontrolforbroadworks.BroadWorks;

/**
 * Queue figures of one call center, filled from a Call Center Monitoring event
 * (XSIEvents.parseCallCenterMonitoringEvent) and kept in XSIEvents.mCallCenterQueues.
 */
public class CallCenterMonitoringStatus {
    public int numCallsInQueue;
    public int expectedWaitTime;
    public int averageHandlingTime;
    public int averageSpeedOfAnswer;
    public int longestWaitTime;
    public int numAgentsAssigned;
    public int numAgentsStaffed;
    public int numStaffedAgentsIdle;
    public int numStaffedAgentsUnavailable;

    public String toString() {
        return "numCallsInQueue: " + numCallsInQueue
                + ", expectedWaitTime: " + expectedWaitTime
                + ", averageHandlingTime: " + averageHandlingTime
                + ", averageSpeedOfAnswer: " + averageSpeedOfAnswer
                + ", longestWaitTime: " + longestWaitTime
                + ", numAgentsAssigned: " + numAgentsAssigned
                + ", numAgentsStaffed: " + numAgentsStaffed
                + ", numStaffedAgentsIdle: " + numStaffedAgentsIdle
                + ", numStaffedAgentsUnavailable: " + numStaffedAgentsUnavailable;
    }
}
