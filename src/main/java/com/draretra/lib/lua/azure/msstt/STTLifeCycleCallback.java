package com.draretra.lib.lua.azure.msstt;

/**
 * Told when live speech-to-text starts and stops.
 */
public interface STTLifeCycleCallback {

    void onSTTStart();

    void onSTTStop();
}
