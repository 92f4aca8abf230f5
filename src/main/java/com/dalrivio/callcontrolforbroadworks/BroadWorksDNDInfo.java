/*
 * Turns two string flags into booleans; only the exact lowercase "true" sets a flag, so null,
 * "True" or "1" give false.
 */
package com.dalrivio.callcontrolforbroadworks;

public class BroadWorksDNDInfo {

    public static final String A_active = "active";
    public static final String A_ringSplash = "ringSplash";

    public boolean active;
    public boolean ringSplash;

    public BroadWorksDNDInfo(String _active, String _ringSplash) {
        active = _active != null && _active.equals("true");
        ringSplash = _ringSplash != null && _ringSplash.equals("true");
    }

}
