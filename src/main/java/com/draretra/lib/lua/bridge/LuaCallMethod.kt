/*
 * Bridges app requests to named functions of a loaded Lua script and turns their results into
 * TranslateResponse objects. Each public do-method converts its arguments to LuaValue through
 * executeMethod and calls one Lua function. It then reads the code, result and message entries of
 * the returned map, with isSuccess deciding success from the code. init must run first: it sets
 * the key-value cache used to look up and store text results, and the cachePath folder that
 * text-to-speech audio is written under. A volatile flag set through set429Code replaces the next
 * failure message with a fixed rate-limit text and is then cleared.
 */
package com.draretra.lib.lua.bridge

import android.app.Application
import android.text.TextUtils
import android.util.Base64
import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType
import com.draretra.base.util.FileUtils
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.entity.LuaCallbackType
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.FileIOUtils
import com.draretra.lib.lua.utils.GsonParser
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.MD5
import com.draretra.lib.lua.utils.TransUtil
import com.draretra.lib.lua.utils.WavMergeUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object LuaCallMethod {
    /**
     * Absolute path of the last audio file written by a WAV merge or an HTTP download. Files
     * written only through storageToDisk do not update it. Read back through
     * obtainCacheAbsolutePath.
     */
    private var cacheFile: String? = null
    /**
     * Folder for downloaded, merged and temporary audio. It stays null until init finds a folder,
     * and while it is null or empty downloadFileFromTTS resumes with code -1.
     */
    var cachePath: String? = null
    /**
     * True only when init received a non-null KVCacheModel. It gates every cache write, while
     * cache reads are still attempted with whatever model is stored.
     */
    private var isNeedCache = false
    private var mKvCacheModel: KVCacheModel? = null
    private var mGlobalErrorListener: LuaGlobalErrorListener? = null
    /**
     * Passed as the timeout argument of LuaFetcher.get for audio downloads.
     */
    private const val TIMEOUT = 10000L

    /**
     * Volatile so that a value written by set429Code on one thread is seen by a thread building a
     * failed response.
     */
    @Volatile
    private var is429Code: Boolean = false

    /**
     * Synchronized so that concurrent init calls do not interleave their field writes; a later
     * call replaces the cache model, the listener and, if a folder is found, cachePath.
     */
    @Synchronized
    fun init(
        application: Application,
        kvCacheModel: KVCacheModel?,
        globalErrorListener: LuaGlobalErrorListener?,
    ) {
        // A null model turns cache writes off for every do-method.
        isNeedCache = kvCacheModel != null
        mKvCacheModel = kvCacheModel
        mGlobalErrorListener = globalErrorListener
        initCacheFile(application, "lua")
    }

    fun obtainCacheAbsolutePath(): String? = cacheFile

    private fun setCacheAbsolutePath(path: String?) {
        Logger.d("LuaBridge-","setCacheAbsolutePath")
        cacheFile = path
    }

    /**
     * cachePath is assigned only when TransUtil returns a folder, so a re-init that finds none
     * keeps the previous folder.
     */
    private fun initCacheFile(context: Application, cacheFileName: String) {
        val folder = TransUtil.initCacheFile(context, cacheFileName)
        folder?.let {
            Logger.d("LuaBridge-","initCacheFile:$folder")
            cachePath = it
        }
    }

    /**
     * 调用lua方法
     * method :lua方法名
     * args:lua方法的参数
     */
    fun executeMethod(
        luaContext: LuaContext,
        method: String,
        vararg args: Any?,
    ): LuaValue? {
        // An empty method name returns null without reaching Lua, and the callers report that as a
        // failed result.
        if (method.isEmpty()) return null
        // With no arguments, callMethod receives null rather than an empty array. The !! below
        // cannot fail, because the loop body runs only when args has elements.
        val values: Array<LuaValue?>? = if (args.isEmpty()) null else arrayOfNulls(args.size)
        // Each branch picks the LuaValue constructor for the smart-cast type, and a LuaValue
        // passes through unchanged. Anything else goes to the general constructor, including Long
        // and null. For example, obtainAzureEndPoint's single null becomes one argument through
        // the else branch.
        args.forEachIndexed { index, arg ->
            values!![index] = when (arg) {
                is String -> LuaValue(arg)
                is Int -> LuaValue(arg)
                is Double -> LuaValue(arg)
                is Boolean -> LuaValue(arg)
                is Map<*, *> -> LuaValue(arg)
                is List<*> -> LuaValue(arg)
                is LuaValue -> arg
                else -> LuaValue(arg)
            }
        }
        // The return is null or whatever the Lua function returned, and every caller inspects it
        // with isSuccess or toMap.
        return luaContext.callMethod(method, values)
    }

    fun executeScript(
        luaContext: LuaContext,
        script: String?,
    ): LuaValue? {
        Logger.i("LuaBridge-","executeScript()")
        // A null or empty script returns null without evaluating anything.
        if (TextUtils.isEmpty(script)) {
            return null
        }
        return luaContext.evalScript(script)
    }

    /**
     * 调用lua do_transliterate字音转换
     */
    fun doTransliterate(
        luaContext: LuaContext,
        text: String,
        target: String,
    ): TranslateResponse {
        // Results are looked up in the key-value cache before Lua is called, and a successful
        // result is stored afterwards.
        Logger.i("LuaBridge-", "doTransliterate() text:$text target:$target")
        // The key joins the text's hashCode, the target and a suffix. For example, hash 12345 and
        // target "en" give "12345en_transliterate", so texts with equal hashCode and target share
        // an entry.
        val cacheName = "${text.hashCode()}${target}_transliterate"
        val transRsp = TranslateResponse().apply {
            type = LuaCallbackType.TRANSLITERATE
        }

        return try {
            // A cache hit returns the stored response marked cached = true, with no Lua call and
            // no change to transRsp.
            val transliterateResponse = TransUtil.obtainTransCache(cacheName, mKvCacheModel)
            if (transliterateResponse != null) {
                Logger.d("LuaBridge-","doTransliterate() cache obtainTransCache:$transliterateResponse")
                transliterateResponse.cached = true
                return transliterateResponse
            }
            val value = executeMethod(luaContext, "do_transliterate", text, target)
            Logger.d("LuaBridge-","doTransliterate() result:$value")
            // The raw Lua map is kept as JSON on both success and failure; a null value serializes
            // whatever toJsonString makes of null.
            transRsp.luaResult = GsonParser.Provider.getInstance().toJsonString(value?.toMap())
            if (value != null) {
                val hashMap = value.toMap()
                // isSuccess also copies the numeric code into transRsp.code, even when the code is
                // not 0.
                if (isSuccess(value, transRsp)) {
                    // These casts require each entry to be a non-null String. A missing entry
                    // throws, and the catch below reports it as "error result is null".
                    transRsp.result = hashMap["result"] as String
                    transRsp.srcLanguage = hashMap["src_lang"] as String
                    transRsp.targetLang = hashMap["dst_lang"] as String
                    transRsp.engine = hashMap["engine"] as String
                    // Only fully successful results are cached, so failures are retried on the
                    // next call.
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(cacheName, transRsp, mKvCacheModel)
                    }
                }else {
                    // The first failing call that reads the flag gets the fixed message and clears
                    // it; later failures show the Lua message again.
                    if (is429Code()) {
                        transRsp.errorMessage = "Too many attempts, try again later."
                        set429Code(false)
                    } else {
                        // This is a non-null cast, so a failure map without a message throws and
                        // ends in the catch.
                        transRsp.errorMessage = hashMap["message"] as String
                    }
                }
            }else {
                transRsp.errorMessage = "error result is null"
            }
            transRsp
        } catch (e: Exception) {
            // Any exception, including a failed cast, is reported with the same text as a null Lua
            // result.
            Logger.e("LuaBridge-", e)
            transRsp.errorMessage = "error result is null"
            transRsp
        }
    }

    /**
     * 调用lua方法do_translate 翻译转换
     */
    fun doTranslate(
        luaContext: LuaContext,
        text: String,
        source: String,
        pTarget: String,
        trans_ts: Long,
    ): TranslateResponse {
        // The cache key joins hashCode, source and target. For example, 12345, "en" and "de" give
        // "12345en_de_translate". trans_ts is not part of the key, so a repeat with a new
        // timestamp is still a cache hit.
        Logger.i("LuaBridge-","doTranslate() text:$text source:$source pTarget:$pTarget trans_ts:$trans_ts")
        // 从本地中获取cache
        val cacheName = "${text.hashCode()}${source}_${pTarget}_translate"
        val transRsp = TranslateResponse().apply {
            type = LuaCallbackType.TRANSLATE
        }

        return try {
            val transResponse = TransUtil.obtainTransCache(cacheName, mKvCacheModel)
            if (transResponse != null) {
                Logger.d("LuaBridge-", "doTranslate() cache obtainTransCache:$transResponse")
                transResponse.cached = true
                return transResponse
            }
            // trans_ts is a Long, so executeMethod wraps it through the general LuaValue
            // constructor.
            val value = executeMethod(luaContext, "do_translate", text, source, pTarget, trans_ts)
            Logger.d("LuaBridge-","doTranslate() result:$value")
            transRsp.luaResult = GsonParser.Provider.getInstance().toJsonString(value?.toMap())
            if (value != null) {
                val hashMap = value.toMap()
                if (isSuccess(value, transRsp)) {

                    transRsp.result = hashMap["result"] as String
                    transRsp.srcLanguage = hashMap["src_lang"] as String
                    transRsp.engine = hashMap["engine"] as String
                    // The "translit" entry is required like the others; only "src_translit" may be
                    // absent and then leaves srcTransLit null.
                    transRsp.transLimit = hashMap["translit"] as String
                    transRsp.targetLang = hashMap["dst_lang"] as String
                    // An absent src_translit still lets the result be cached.
                    transRsp.srcTransLit = if (hashMap["src_translit"] == null) null else hashMap["src_translit"] as String
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(cacheName, transRsp, mKvCacheModel)
                    }
                } else {
                    if (is429Code()) {
                        transRsp.errorMessage = "Too many attempts, try again later."
                        set429Code(false)
                    } else {
                        // This is a nullable cast, so a failure map without a message leaves
                        // errorMessage null instead of throwing.
                        transRsp.errorMessage = hashMap["message"] as String?
                    }
                }
            }else {
                transRsp.errorMessage = "error result is null"
            }
            transRsp
        } catch (e: Exception) {
            Logger.e("LuaBridge-","e = $e" )
            // Unlike doTransliterate, an exception here reports its own message, which may itself
            // be null.
            transRsp.errorMessage = e.message
            transRsp
        }
    }

    /**
     * 调用lua方法 do_speech_to_text 语音转文字
     */
    fun doSpeechToText(
        luaContext: LuaContext,
        audioContent: String,
        language: String,
        duration: Int,
    ): TranslateResponse {
        Logger.i("LuaBridge-","doSpeechToText() doSpeechToText!=null:${audioContent.isNotEmpty()}" +
            "language:%s$language duration:$duration"
        )
        // 从本地中获取cache
        val cacheName = "${audioContent.hashCode()}_${language}_stt"
        val transRsp = TranslateResponse().apply {
            type = LuaCallbackType.SPEECH_TO_TEXT
        }
        return try {
            // The key is the audio string's hashCode plus the language, such as "12345_en_stt";
            // duration is not part of it.
            val transResponse = TransUtil.obtainTransCache(cacheName, mKvCacheModel)
            if (transResponse != null) {
                Logger.d("LuaBridge-","doSpeechToText() cache obtainTransCache:$transResponse")
                transResponse.cached = true
                return transResponse
            }
            // duration is an Int, so it reaches Lua through the Int constructor.
            val value =
                executeMethod(luaContext, "do_speech_to_text", audioContent, language, duration)
            Logger.d("LuaBridge-","doSpeechToText() result:$value")
            transRsp.luaResult = GsonParser.Provider.getInstance().toJsonString(value?.toMap())
            // Success is judged before the map is read, and it already implies a map whose code
            // entry is 0.
            val success = isSuccess(value, transRsp)
            val hashMap: Map<String, Any?>? = value?.toMap()
            if (success) {
                if (hashMap.isNullOrEmpty()) {
                    transRsp.errorMessage = hashMap?.get("message") as String
                } else {
                    // These casts are nullable, so missing entries leave null fields and the
                    // result is still cached.
                    transRsp.engine = hashMap["engine"] as String?
                    transRsp.result = hashMap["result"] as String?
                    transRsp.srcLanguage = hashMap["src_lang"] as String?
                    if (isNeedCache) {
                        TransUtil.storageJsonToCache(cacheName, transRsp, mKvCacheModel)
                    }
                }
            } else {
                // A non-map or empty result reports the LuaValue's string form, while a map
                // reports its message entry.
                if (hashMap.isNullOrEmpty()) {
                    transRsp.errorMessage = value?.toString()
                } else {
                    transRsp.errorMessage = hashMap["message"] as String?
                }
                // The rate-limit check runs after the message is set, so when the flag is on it
                // overwrites that message.
                if (is429Code()) {
                    transRsp.errorMessage  = "Too many attempts, try again later."
                    set429Code(false)
                }
            }
            transRsp
        } catch (e: Exception) {
            Logger.e("LuaBridge-","e= $e" )
            transRsp.errorMessage = e.message
            transRsp
        }
    }

    /**
     * 调用lua方法 do_text_to_speech 文字转换语音
     */
    suspend fun doTextToSpeech(
        luaContext: LuaContext,
        text: String,
        target: String,
        participle: Boolean, // 是否分片
        voiceName : String? = null,
        rate : Double = 0.0,
    ): TranslateResponse {
        Logger.i("LuaBridge-","doTextToSpeech() text:$text  target:$target participle:$participle")
        // No key-value cache is consulted here, so every call runs the Lua function; only the
        // audio file on disk is reused by path.
        val transRsp = TranslateResponse().apply {
            targetLang = target
            type = LuaCallbackType.TEXT_TO_SPEECH
        }
        return try {
            // fileName is the download name under cachePath for the unsplit call, while pathName
            // is the file that binary audio and merged output are written to.
            val fileName = TransUtil.obtainFileName(text, target, true, voiceName)
            Logger.d("LuaBridge-","doTextToSpeech() fileName:$fileName")
            val pathName = TransUtil.joinFilePath(
                text,
                target,
                cachePath,
                true,
                voiceName
            )
            Logger.d("LuaBridge-","doTextToSpeech() pathname:$pathName")
            // The options map goes to Lua as the third argument and holds only the keys that were
            // supplied.
            val map = hashMapOf<String, String>()
            if (!voiceName.isNullOrEmpty()) {
                map["voice"] = voiceName
            }
            if (rate > 0.0) {
                // The rate becomes a percentage offset from 1. For example, 1.5 gives "50.0%", 0.5
                // gives "-50.0%" and 1.0 gives "0.0%", while 0 or a negative rate omits the key.
                map["rate"] = ((rate - 1) * 100).toString() + "%"
            }
            // Without splitting, the single executeTTS response is returned as is.
            if (!participle) {
                return executeTTS(luaContext, text, target, transRsp, fileName, participle, pathName, map )
            }
            // 分片逐段调用 TTS
            val textComponents = participleText(text)
            Logger.i("LuaBridge-","participleText:${textComponents.size}")
            val segmentPaths = arrayListOf<String>()
            val participleRspByte = arrayListOf<ByteArray>()
            for (item in textComponents) {
                if (item.isEmpty()) {
                    Logger.i("LuaBridge-","participleText item is null")
                    continue
                }
                // Each segment has its own download name from the item's hashCode and the target,
                // for example "98765-en.wav" under cachePath.
                val itemFileName = "${item.hashCode()}-$target.wav"
                // executeTTS mutates and returns the same transRsp, so itemRsp is transRsp itself
                // and a later segment would overwrite a failed one's code; the first failed
                // segment ends the loop, keeping its code.
                val itemRsp = executeTTS(luaContext, item, target, transRsp, itemFileName, participle, pathName, map)
                Logger.d("LuaBridge-","itemRsp:$itemRsp")
                // An http segment contributes its downloaded file path, while a binary segment
                // contributes its decoded bytes, which executeTTS keeps in memory because
                // participle is true here.
                if (itemRsp.errorMessage == null) {
                    if (itemRsp.audioType == "http") {
                        segmentPaths.add(itemRsp.url.toString())
                    } else {
                        Logger.d("LuaBridge-","binary")
                        itemRsp.audioData?.let { participleRspByte.add(it) }
                    }
                } else {
                    break
                }
            }

            Logger.d("LuaBridge-","pathName:$pathName")
            // The merge target is pathName, the same path an unsplit call writes to.
            val file = File(pathName)
            // Downloaded segments take priority. If both kinds exist, the binary bytes are
            // dropped, and if neither exists the response keeps whatever the last segment call
            // left in it.
            when {
                segmentPaths.size > 0 -> {
                    Logger.i("LuaBridge-","segmentPaths:${segmentPaths.size}")
                    if (WavMergeUtil.mergeWav(segmentPaths, file, cachePath)) {
                        Logger.d("LuaBridge-","mergeMultipleFileToOne success")
                        transRsp.fileMD5 = MD5.md5File(file)
                        transRsp.url = file.absolutePath
                        setCacheAbsolutePath(transRsp.url)
                        transRsp.cached = false
                        transRsp.file = file
                        transRsp.errorMessage = null
                    } else {
                        transRsp.errorMessage = "error file not merge"
                    }
                    // Segment files are deleted whether or not the merge succeeded, along with
                    // temp_output.wav in cachePath.
                    for (path in segmentPaths) {
                        FileUtils.deleteFile(path)
                    }
                    segmentPaths.clear()
                    // delete temp file
                    FileUtils.deleteFile(File(cachePath, "temp_output.wav"))
                }
                participleRspByte.size > 0 -> {
                    Logger.d("LuaBridge-","participleRspByte size = ${participleRspByte.size}")
                    // The byte arrays are merged and written to pathName, and storageToDisk fills
                    // url, file and fileMD5 on success.
                    val mergedAudio = FileIOUtils.mergeMultipleByte(participleRspByte)
                    if (mergedAudio != null && mergedAudio.isNotEmpty()) {
                        val path = storageToDisk(mergedAudio, transRsp, pathName)
                        if (path.isNullOrEmpty()) {
                            Logger.d("LuaBridge-","storageToDisk path is null ..")
                            transRsp.errorMessage = "error file not found"
                        }
                    } else {
                        transRsp.errorMessage = "error file not found"
                    }
                }
                else -> {
                }
            }
            Logger.d("LuaBridge-","mergeMultipleFileToOne rsp:$transRsp")
            transRsp
        } catch (e: Exception) {
            Logger.d("LuaBridge-","ex: ${e.message}")
            transRsp.errorMessage = e.message
            transRsp
        }
    }

    /**
     * Fills translateResponse in place and returns the same object. Only a downloaded file or a
     * non-participle binary write leave a file on disk.
     */
    private suspend fun executeTTS(luaContext: LuaContext, text: String, target: String,
                                   translateResponse: TranslateResponse, fileName: String, participle: Boolean, pathName: String, map: Map<String, String>)
    : TranslateResponse {
        Logger.d("LuaBridge-","executeTTS() text$text target:$target fileName:$fileName")
        val value = executeMethod(luaContext, "do_text_to_speech", text, target, map)
        Logger.i("LuaBridge-","executeTTS() result$value")
        translateResponse.luaResult = GsonParser.Provider.getInstance().toJsonString(value?.toMap())
        // Success requires a map result whose code is 0; otherwise the failure branch below sets
        // the message.
        if (isSuccess(value, translateResponse)) {
            val result = value?.toMap()
            if (result.isNullOrEmpty()) {
                translateResponse.errorMessage = "error result is null"
                return translateResponse
            }
            // The engine is recorded before the audio is handled, so it is set even when the audio
            // step fails.
            translateResponse.engine = result["engine"] as String?
            val any = result["result"]
            // A result that is not a map falls through with no errorMessage, so callers see a
            // response with no audio and no error.
            if (any is Map<*, *>) {
                Logger.d("LuaBridge-","doTextToSpeech() any:$any")
                val type = any["type"] as String?
                when (type) {
                    "http" -> {
                        translateResponse.audioType = type
                        val method = any["method"] as String?
                        val header = any["header"]
                        // A missing url throws outside the inner try, so the exception reaches
                        // doTextToSpeech's catch.
                        val url = any["url"] as String
                        if (header != null && header is Map<*, *>) {
                            Logger.d("LuaBridge-","doTextToSpeech() header:$header")
                            Logger.d("LuaBridge-","doTextToSpeech() method:$method url:$url")
                            try {
                                // The download goes into cachePath under fileName. If the header
                                // entry is missing or not a map, nothing is downloaded and no
                                // error is set.
                                return downloadFileFromTTS(
                                    url,
                                    header,
                                    translateResponse,
                                    fileName,
                                    pathName
                                )
                            } catch (e: Exception) {
                                translateResponse.errorMessage = e.message
                            }
                        }
                    }
                    "binary" -> {
                        // A missing audio entry, a failed decode or a failed write all end as
                        // "error file not found".
                        try {
                            translateResponse.audioType = type
                            val audio = any["audio"] as String
                            // The audio string is standard Base64, decoded with the DEFAULT flags.
                            val decode = Base64.decode(audio, Base64.DEFAULT)
                            if (!participle) {
                                writeFileForOne(decode, translateResponse, pathName)
                            } else {
                                Logger.d("LuaBridge-","分片")
                                translateResponse.audioData = decode
                            }
                        } catch (e: Exception) {
                            Logger.i("LuaBridge-","error:${e.message}")
                            translateResponse.errorMessage = "error file not found"
                        }
                    }
                    else -> {
                    }
                }
            }
        } else {
            if (is429Code()) {
                translateResponse.errorMessage = "Too many attempts, try again later."
                set429Code(false)
            } else {
                // This failure message is the whole LuaValue's string form, not a message entry.
                translateResponse.errorMessage = value?.toString()
            }
        }
        return translateResponse
    }

    /**
     * Marks the response as failed when storageToDisk returns null; write exceptions propagate to
     * executeTTS's catch.
     */
    @Throws(Exception::class)
    private fun writeFileForOne(decode: ByteArray, translateResponse: TranslateResponse, pathName: String) {
        Logger.i("LuaBridge-","writeFileForOne() binary pathName = $pathName")
        val path = storageToDisk(decode, translateResponse, pathName)
        if (path == null) {
            translateResponse.errorMessage = "error file not found"
        }
    }

    /**
     * 文字分片;
     */
    private fun participleText(text: String): List<String> {
        // Newlines become commas, so a line break alone does not split the text.
        val string = text.replace("\n", ",")
        // The text splits on ASCII and full-width sentence marks, and empty pieces are kept. For
        // example, "Hi. How are you?" gives "Hi", " How are you" and "".
        val textComponents = string.split(Regex("[.。!;；?]"))
        Logger.d("LuaBridge-","participleText() textComponents:$textComponents")
        Logger.d("LuaBridge-","participleText() textComponents size:${textComponents.size}")

        val smallList = arrayListOf<String>()
        // Text with no split marks is cut in half at length / 2. For example, "abcdefg" gives
        // "abc" and "defg", and an empty text gives two empty strings that the caller skips.
        if (textComponents.size == 1) {
            Logger.d("LuaBridge-","participleText() textComponents size =1")
            val size = textComponents[0].length / 2
            Logger.d("LuaBridge-","participleText() startIndex:$size")

            val substring =  string.substring(0, size)
            Logger.d("LuaBridge-","participleText() substring:$substring")
            smallList.add(substring)

            val endIndex = string.length

            val endString = string.substring(size, endIndex)
            Logger.d("LuaBridge-","participleText() endString:$endString")
            smallList.add(endString)
        }
        val groupedComponents = arrayListOf<String>()
        var temp = StringBuffer()
        textComponents.forEach { text ->
            if (text.isEmpty()) return@forEach
            val item = text.trim()
            if ((item.length) >= 70) {
                groupedComponents.add(item)
                return@forEach
            }
            if (temp.toString().length <= 70) {
                temp.append(item)
                temp.append(" ")
            }else {
                groupedComponents.add(temp.toString())
                temp = StringBuffer()
            }
        }
        Logger.d("LuaBridge-","participleText() groupedComponents = $groupedComponents")
        Logger.i("LuaBridge-","participleText() groupedComponents size = ${groupedComponents.size}")
        // The result is the two halves for unsplit text, otherwise the raw untrimmed pieces.
        return if (textComponents.size == 1) {
            smallList
        }else {
            textComponents
        }
    }

    /**
     * Writes the bytes to pathName. Only if the write reports success and the file exists does it
     * fill fileMD5, url and file and return the absolute path; otherwise it returns null.
     */
    @Throws(Exception::class)
    private fun storageToDisk(
        data: ByteArray,
        transResponse: TranslateResponse,
        pathName: String,
    ): String? {
        Logger.d("LuaBridge-","storageToDisk() pathName = $pathName")
        val file = File(pathName)
        if (FileIOUtils.writeFileFromBytesByStream(pathName, data)) {
            if (file.exists()) {
                transResponse.fileMD5 = MD5.md5File(file)
                transResponse.cached = false
                transResponse.url = file.absolutePath
                transResponse.file = file
                Logger.d("LuaBridge-","storageToDisk absolutePath${transResponse.file?.absolutePath}")
                return transResponse.file?.absolutePath
            }
        }
        return null
    }

    /**
     * Returns a region and key read from the Lua function's config, or null on any failure.
     */
    fun obtainAzureEndPoint(luaContext: LuaContext): TransAzureConfig? {
        // The lone null is passed as one nil argument, not as an empty argument list.
        val config = executeMethod(luaContext, "get_sdk_config", null)
        Logger.i("LuaBridge-","LuaCallMethod obtainAzureEndPoint config:$config" )
        try {
            if (config?.valueType() == LuaValueType.Map) {
                val hashMaps = config.toMap()
                val code = hashMaps["code"]
                // Lua numbers arrive as Double, so a code of 0.0 counts as success.
                if (code is Double && code.toInt() == 0) {
                    Logger.d("LuaBridge-","LuaCallMethod code:$code")
                    val configs = hashMaps["config"]
                    // The config must be a HashMap, not just any Map, or null is returned.
                    if (configs != null && configs is HashMap<*, *>) {
                        Logger.d("LuaBridge-","LuaCallMethod configs:${configs}" )
                        val transAzureConfig = TransAzureConfig().apply {
                            // Missing region or key entries fail these non-null casts and are
                            // logged, so the method returns null.
                            region = configs["region"] as String
                            key = configs["key"] as String
                        }
                        Logger.d("LuaBridge-","LuaCallMethod transAzureConfig:$transAzureConfig" )
                        return transAzureConfig
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("LuaBridge-", e)
        } catch (e: Error) {
            Logger.e("LuaBridge-", e)
        }
        return null
    }

    /**
     * 读取 bcp47 配置数据
     */
    fun obtainBCP47Data(luaContext: LuaContext): Map<String, String>? {
        // This call passes no arguments, so Lua receives a null argument array.
        val bcp47 = executeMethod(luaContext, "google_iso6391_to_azure_bcp47_mapping")
        Logger.d("LuaBridge-","obtainBCP47Data() bcp47:$bcp47")
        val toHashMap = bcp47?.toMap()
        Logger.d("LuaBridge-","obtainBCP47Data() toHashMap:$toHashMap")
        // The as? check tests only for a Map at runtime; generic types are erased, so non-String
        // entries surface as ClassCastException only when they are read.
        return toHashMap as? Map<String, String>
    }

    /**
     * Returns true only for a map whose code entry is a Double equal to 0 after toInt. A Double
     * code of any value is written into translateResponse.code, so 429.0 records 429 and returns
     * false, while a missing or non-numeric code leaves it unchanged.
     */
    private fun isSuccess(value: LuaValue?, translateResponse: TranslateResponse): Boolean {
        if (value == null || value.valueType() != LuaValueType.Map) {
            return false
        }
        val hashMap = value.toMap()
        val code = hashMap["code"]
        if (code is Double) {
            val intValue = code.toInt()
            translateResponse.code = intValue
            if (intValue == 0) {
                return true
            }
        }
        return false
    }

    /**
     * The block runs immediately on the calling thread, including the blocking fetch, and the
     * function returns when resume is called. Exceptions thrown in the block, such as non-String
     * header entries, propagate to the caller.
     */
    @Throws(IOException::class)
    private suspend fun downloadFileFromTTS(
        url: String,
        header: Map<*, *>,
        response: TranslateResponse,
        fileName: String,
        pathName: String
    ): TranslateResponse = suspendCancellableCoroutine { coroutine ->
        if (cachePath.isNullOrEmpty()) {
            // An empty path resumes here, and the return@let below prevents a second resume.
            response.code = -1
            response.errorMessage = "error cache path is empty"
            coroutine.resume(response)
        }
        cachePath?.let {
            if (it.isEmpty()) return@let
            val audioFile = File(it, fileName)
            val headerMap = hashMapOf<String, String>()
            // Header keys and values are cast to String; a non-String entry throws.
            header.forEach {(k, v) ->
                headerMap[k as String] = v as String
            }
            // The download is not forced through any cache of its own, and it uses TIMEOUT.
            val lResponse = LuaFetcher.get(url, headerMap, false, TIMEOUT)
            if (lResponse != null && lResponse.isSuccessful) {
                // The body is read fully into memory before it is written to cachePath/fileName.
                lResponse.body?.bytes()?.let { byteArray ->
                    try {
                        FileOutputStream(audioFile).use {
                            it.write(byteArray)
                            response.url = audioFile.absolutePath
                            response.fileMD5 = MD5.md5File(audioFile)
                            response.file = audioFile
                            response.cached = false
                            setCacheAbsolutePath(response.url)
                            Logger.i("LuaBridge-","path:${audioFile.absolutePath},isActive:${coroutine.isActive}")
                            // The continuation is resumed only while it is still active.
                            if (coroutine.isActive)
                                coroutine.resume(response)
                        }
                    } catch (e: Exception) {
                        Logger.e("LuaBridge-", e)
                        if (coroutine.isActive) {
                            response.code = -1
                            response.errorMessage = e.message
                            coroutine.resume(response)
                        }
                    }
                } ?: run {
                    // An empty body leaves the code unchanged, so a successful HTTP status can
                    // still come with this error message.
                    response.errorMessage = "failure data is null"
                    if (coroutine.isActive) {
                        Logger.d("LuaBridge-","isActive:${coroutine.isActive}")
                        coroutine.resume(response)
                    }
                }
            } else {
                // An HTTP error gives its status as the code; no response gives -1.
                response.code = lResponse?.code ?: -1
                response.errorMessage = "error audio download failed"
                // The response is closed on failure paths that have one.
                lResponse?.close()
                if (coroutine.isActive) {
                    Logger.d("LuaBridge-","isActive:${coroutine.isActive}")
                    coroutine.resume(response)
                }
            }
        }
    }

    private fun is429Code(): Boolean {
        return this.is429Code
    }

    /**
     * Sets the rate-limit flag; the next failing call that reads it consumes it.
     */
    fun set429Code(b: Boolean) {
        this.is429Code = b
    }

    /**
     * Returns the string form of the Lua value, or "" when the call returns null.
     */
    fun getLuaVersion(lContext: LuaContext): String {
        val version = executeMethod(lContext, "get_version")
        Logger.d("LuaBridge-","getLuaVersion() version:" + version?.toString())
        return version?.toString() ?: ""
    }

    //语言检测
    fun doDetectLanguage(lContext: LuaContext,text:String,scene: String): String {
        // The cache key is the text's hashCode, an underscore and the scene, for example
        // "12345_chat".
        Logger.i("LuaBridge-","doDetectLanguage() text = " + text + " scene = "+scene)
        //先查缓存
        val key = text.hashCode().toString()+"_"+scene
        Logger.i("LuaBridge-","doDetectLanguage() key = "+key)
        // A non-empty cached language is returned without calling Lua.
        val cacheLan = TransUtil.obtainLanguageCache(key, mKvCacheModel)
        Logger.i("LuaBridge-","doDetectLanguage() cache = "+cacheLan)
        if(cacheLan.isNullOrEmpty()){
            //缓存为空，请求接口
            val value =
                executeMethod(lContext, "do_detect_lang", text, mapOf("scene" to scene))
            // The scene reaches Lua inside an options map as the second argument.
            Logger.i("LuaBridge-","doDetectLanguage() result = "+value)
            // A new TranslateResponse receives the code only so that isSuccess can be reused.
            val isSuccess = isSuccess(value, TranslateResponse())
            if(isSuccess){
                val responseMap: Map<*, *>? = value?.toMap()
                // A non-null cast, so a success map without a lang entry throws to the caller,
                // since this method has no catch.
                val language = responseMap?.get("lang") as String
                if (isNeedCache) {
                    TransUtil.storageLanguageToCache(key, language, mKvCacheModel)
                }
                return language
            }
        }else{
            return cacheLan
        }
        // Any failed detection returns an empty string, and nothing is cached.
        return ""
    }

    fun obtainDelimiter(lContext: LuaContext): String {
        val value = executeMethod(lContext, "get_delimiter")
        Logger.d("LuaBridge-","obtainDelimiter() result = "+value)
        // A null result yields the string "null", because Kotlin's toString on a nullable receiver
        // returns that.
        return value.toString()
    }

}
