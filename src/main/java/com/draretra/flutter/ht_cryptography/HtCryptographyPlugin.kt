/*
 * Exposes a Flutter method channel named "ht_cryptography" that routes calls from Dart to handlers
 * built around a TinkSecretHelper. A "generateX25519PubKey" call must come first. It stores the
 * passed string as serverPub and builds the helper from it. Until then the helper is null, so the
 * encrypt, decrypt and key calls reply with null rather than an error. Each handler sends its
 * reply from a coroutine launched on a new MainScope.
 */
package com.draretra.flutter.ht_cryptography

import android.os.Build
import android.util.Log
import com.draretra.lib.crypt.tink.TinkSecretHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HtCryptographyPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * Stays null until generateX25519PubKey runs, and every handler reads it with a safe call, so
     * a missing helper gives a null success rather than an error.
     */
    private var secretHelper: TinkSecretHelper? = null
    /**
     * Kept so that getClientPublicKey can put it in front of the client key.
     */
    private  var serverPub: String? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ht_cryptography")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.i(TAG, "onMethodCall method:${call.method}")
        // Any method name not listed here is answered with notImplemented.
        when (call.method) {
            "generateX25519PubKey" -> {
                generateX25519PubKey(call, result)
            }
            "decryptApiEncBin" -> {
                decryptApiEncBin(call, result)
            }
            "encryptApiEncBin" -> {
                encryptApiEncBin(call, result)
            }
            "getClientPublicKey" -> {
                getClientPublicKey(call, result)
            }
            "getPlatformVersion" ->{
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun generateX25519PubKey(call: MethodCall, result: Result) {
        // A missing argument ends the call with error code "-2" before any field changes.
        val pub = call.arguments<String>()
        if (pub == null){
            result.error("-2", "no serverPub", null)
            return
        }

        MainScope().launch {
            // A repeated call replaces both fields, so later calls use the newest server key.
            serverPub = pub
            secretHelper = TinkSecretHelper.with(pub)
            Log.i("HtTranslationPlugin", "generateX25519PubKey:$secretHelper")
            result.success(null)
        }

    }

    private fun getClientPublicKey(call: MethodCall, result: Result) {
        MainScope().launch {
            val publicKey = secretHelper?.readClientPublicKey()

            Log.i("HtTranslationPlugin", "publicKey result:$publicKey")

            // Both parts must be present. The reply joins them with no separator, so "AB" and "CD"
            // give "ABCD".
            if (publicKey != null && serverPub != null) {
                result.success(serverPub + publicKey)
            }else{
                result.success(null)
            }
        }
    }

    private fun encryptApiEncBin(call: MethodCall, result: Result) {
        val data = call.arguments<String>()
        if (data == null){
            result.error("-2", "no data", null)
            return
        }
        MainScope().launch {
            // The string is sent to the helper as UTF-8 bytes.
            val byteData = data.toByteArray(Charsets.UTF_8)
            val encodeData = secretHelper?.encryptApiEncBin(byteData)

            Log.i("HtTranslationPlugin", "encrypt result:$encodeData")

            result.success(encodeData)
        }
    }

    private fun decryptApiEncBin(call: MethodCall, result: Result) {
        val data = call.arguments<ByteArray>()
        if (data == null){
            result.error("-2", "no data", null)
            return
        }
        MainScope().launch {
            val decodeData = secretHelper?.decryptApiEncBin(data)

            Log.i("HtTranslationPlugin", "decrypt result:$decodeData")

            // If the helper is null or returns null, the reply is null instead of a decoded
            // string.
            result.success(decodeData?.toString(Charsets.UTF_8))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops this plugin from receiving calls after the engine detaches.
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val TAG = "HtCryptographyPlugin"
    }
}
