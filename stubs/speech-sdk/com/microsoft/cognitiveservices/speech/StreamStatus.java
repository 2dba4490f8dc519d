// Stand-in for Microsoft's Speech SDK and its cloud service: what an AudioDataStream holds.
package com.microsoft.cognitiveservices.speech;

public enum StreamStatus {
    AllData,
    Canceled
}
