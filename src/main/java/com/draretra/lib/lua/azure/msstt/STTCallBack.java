package com.draretra.lib.lua.azure.msstt;

import com.draretra.lib.lua.entity.TransAzureConfig;
import com.draretra.lib.lua.entity.TranslateResponse;

/**
 * Gets the results of a recognition and gives it a token when it needs one.
 */
public interface STTCallBack {

    void onComplete(TranslateResponse result);

    TransAzureConfig onRenewToken();

    /**
     * True keeps recognizing past the first utterance.
     */
    default boolean getLongMode() {
        return false;
    }
}
