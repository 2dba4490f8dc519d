package com.draretra.lib.lua.azure.msstt;

/**
 * Where MSSTTManager takes its audio from.
 */
public enum DATA_TYPE {
    MICROPHONE
}
