/*
 * Keeps a per-user login session in SharedPreferences as one long keyed by username. A value of 0
 * is a session with no expiry, a positive value is the expiry time in epoch milliseconds, and no
 * entry means signed out. setIsAuthenticated writes or removes that entry, and isAuthenticated
 * reads it and deletes it once it has expired.
 */
package com.garsatro.apdk.security;

import android.content.SharedPreferences;

import java.util.Date;

public class SecurityHelper {
    private static SecurityHelper instance;

    private SecurityHelper(){

    }

    public static synchronized SecurityHelper getInstance() {
        if (instance == null) {
            instance = new SecurityHelper();
        }
        return instance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public boolean isAuthenticated(SharedPreferences preferences, String username) {
        boolean ret = false;
        // -1 is the default for a missing key, so it reads as not signed in and nothing is
        // removed.
        long value = preferences.getLong(username, -1L);
        if (value != -1) {
            if (value == 0) {
                ret = true;
            } else {
                Date now = new Date();
                if (now.getTime() <= value) {
                    ret = true;
                }
            }
            if (!ret) {
                //Delete value
                preferences.edit().remove(username).apply();
            }

        }

        return ret;
    }

    public void setIsAuthenticated(SharedPreferences preferences, String username, boolean isAuthenticated, long sessionDuration) {
        if (isAuthenticated) {
            long expireDateMilliseconds = 0;
            if (sessionDuration > 0) {
                Date now = new Date();
                // sessionDuration is in seconds, so 3600 gives now plus 3,600,000 ms; zero or less
                // keeps the 0 that never expires.
                Date expireDate = new Date(now.getTime() + (1000 * sessionDuration));
                expireDateMilliseconds = expireDate.getTime();
            }
            preferences.edit().putLong(username, expireDateMilliseconds).apply();
        } else {
            preferences.edit().remove(username).apply();
        }
    }
}
