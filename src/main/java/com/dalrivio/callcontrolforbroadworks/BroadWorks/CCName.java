package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * The name of a call center (from its ACD profile), keyed by the call center's serviceUserId.
 */
@Entity(tableName = "CCName")
public class CCName {

    @PrimaryKey
    @NonNull
    public String serviceUserId;

    public String name;

    public CCName() {
    }

    @Ignore
    public CCName(String serviceUserId, String name) {
        this.serviceUserId = serviceUserId;
        this.name = name;
    }
}
