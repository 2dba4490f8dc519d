package com.draretra.lib.lua.speech;

import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;

import java.io.InputStream;

/**
 * Builds a speech task of the given class on the language and audio set here, hands it its token
 * and runs it.
 */
public class SpeechRequest {

    private static final String TAG = "SpeechRequest";

    private String language;
    private InputStream voiceStream;

    public SpeechRequest setLanguage(String language) {
        this.language = language;
        return this;
    }

    public SpeechRequest setVoiceStream(InputStream voiceStream) {
        this.voiceStream = voiceStream;
        return this;
    }

    /**
     * Always answers a response: code -1 with the reason when the task can't be built or gives
     * none.
     */
    public TranslateResponse request(Class<? extends ISTask> taskClass, IStsCallback stsCallback) {
        TranslateResponse response;
        String reason = "no language";
        try {
            ISTask task = taskClass.getConstructor(String.class, InputStream.class).newInstance(language, voiceStream);
            task.stsToken(stsCallback);
            response = task.request();
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, e);
            response = null;
            reason = e.toString();
        }
        if (response == null) {
            response = new TranslateResponse();
            response.setCode(-1);
            response.setErrorMessage(reason);
        }
        return response;
    }
}
