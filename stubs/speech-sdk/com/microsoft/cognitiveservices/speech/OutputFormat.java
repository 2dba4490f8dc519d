// Stand-in for Microsoft's Speech SDK and its cloud service: how much a recognition result says.
package com.microsoft.cognitiveservices.speech;

public enum OutputFormat {
    Simple,
    Detailed
}
