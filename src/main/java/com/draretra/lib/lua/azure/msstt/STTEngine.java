package com.draretra.lib.lua.azure.msstt;

/**
 * Live speech-to-text fed with chunks of 16 kHz 16-bit mono PCM.
 */
public interface STTEngine {

    void translate(String srcLanguage, byte[] data, STTCallBack callBack);

    void stop();

    void registerSttLifeCycleCallback(STTLifeCycleCallback callBack);

    void unRegisterSttLifeCycleCallback(STTLifeCycleCallback callBack);
}
