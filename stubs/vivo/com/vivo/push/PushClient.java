// Stand-in for vivo Push's client: turning push on ends when this app's registration with vivo
// (VUpsManager.registerToken, from its credentials) ends, in state 0 with a regId or in an error
// state; the listeners hear it on the main thread.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    private final List<IPushActionListener> waiting = new ArrayList<>();
    private Integer state;
    private String regId;

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize() {
    }

    public synchronized String getRegId() {
        return regId;
    }

    public synchronized void setRegistration(int state, String regId) {
        this.state = state;
        this.regId = regId;
        deliver();
    }

    public synchronized void turnOnPush(IPushActionListener listener) {
        waiting.add(listener);
        if (state != null) {
            deliver();
        }
    }

    private void deliver() {
        int ended = state;
        for (IPushActionListener listener : waiting) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStateChanged(ended));
        }
        waiting.clear();
    }
}
