// Stand-in for Firebase Messaging's client: a token made for this app's installation, or
// SERVICE_NOT_AVAILABLE while the device has no active network.
package com.google.firebase.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String installationId = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    public Task<String> getToken() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
        }
        // Firebase fetches tokens from its servers; this stub builds one at once from a
        // per-process random id and the package name.
        String app = UUID.nameUUIDFromBytes((context.getPackageName() + installationId).getBytes()).toString();
        return new Task<>(installationId + ":" + app, null);
    }
}
