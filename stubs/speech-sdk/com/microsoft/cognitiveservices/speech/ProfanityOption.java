// Stand-in for Microsoft's Speech SDK and its cloud service: how profanity is given back.
package com.microsoft.cognitiveservices.speech;

public enum ProfanityOption {
    Raw
}
