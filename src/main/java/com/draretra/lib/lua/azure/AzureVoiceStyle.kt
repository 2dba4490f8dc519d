package com.draretra.lib.lua.azure

/**
 * The voice that Azure text-to-speech uses for a language: its locale tag, voice name, speaking
 * style, speed and pitch (1.0 is the voice's own).
 */
enum class AzureVoiceStyle(
    val country: String,
    val voice: String,
    val style: String,
    val speakSpeed: Double,
    val pitch: Double
) {
    AR("ar-EG", "ar-EG-SalmaNeural", "general", 1.0, 1.0),
    ZH("zh-CN", "zh-CN-XiaoxiaoNeural", "general", 1.0, 1.0),
    EN("en-US", "en-US-JennyNeural", "general", 1.0, 1.0),
    FR("fr-FR", "fr-FR-DeniseNeural", "general", 1.0, 1.0),
    DE("de-DE", "de-DE-KatjaNeural", "general", 1.0, 1.0),
    IT("it-IT", "it-IT-ElsaNeural", "general", 1.0, 1.0),
    JA("ja-JP", "ja-JP-NanamiNeural", "general", 1.0, 1.0),
    KO("ko-KR", "ko-KR-SunHiNeural", "general", 1.0, 1.0),
    PT("pt-BR", "pt-BR-FranciscaNeural", "general", 1.0, 1.0),
    RU("ru-RU", "ru-RU-SvetlanaNeural", "general", 1.0, 1.0),
    ES("es-ES", "es-ES-ElviraNeural", "general", 1.0, 1.0),
    TR("tr-TR", "tr-TR-EmelNeural", "general", 1.0, 1.0)
}
