// Stand-in for Firebase's FirebaseApp (no Firebase here): initializeApp only records the
// application context; nothing is configured or contacted.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Loads no configuration, so it never returns null as Firebase does when options are missing.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null)
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) has not been called");
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
