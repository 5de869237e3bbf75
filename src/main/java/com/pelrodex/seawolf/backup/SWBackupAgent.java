package com.pelrodex.seawolf.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class SWBackupAgent extends BackupAgentHelper {
    // preferences stored by the app
    static final String PREFS = "SeaWolfPreferences";
    // key the preferences helper is registered under
    static final String PREFS_BACKUP_KEY = "SeaWolf_BackupKey";

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this, PREFS);

        addHelper(PREFS_BACKUP_KEY, helper);
    }
}
