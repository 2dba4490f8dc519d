// Stand-in for Firebase's app object: keeps the application context that Firebase Messaging works in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();
    private Context context;

    public static FirebaseApp initializeApp(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public static FirebaseApp getInstance() {
        if (INSTANCE.context == null) {
            throw new IllegalStateException("FirebaseApp is not initialized in this process");
        }
        return INSTANCE;
    }

    public Context getApplicationContext() {
        return context;
    }
}
