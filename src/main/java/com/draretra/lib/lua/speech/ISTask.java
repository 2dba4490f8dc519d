package com.draretra.lib.lua.speech;

import com.draretra.lib.lua.entity.TranslateResponse;

import java.io.InputStream;

/**
 * One speech request: the language and the audio to work on, a token, and the work itself.
 */
public abstract class ISTask {

    protected final String language;
    protected final InputStream voiceStream;

    public ISTask(String language, InputStream voiceStream) {
        this.language = language;
        this.voiceStream = voiceStream;
    }

    protected abstract void stsToken(IStsCallback iStsCallback);

    protected abstract TranslateResponse request();
}
