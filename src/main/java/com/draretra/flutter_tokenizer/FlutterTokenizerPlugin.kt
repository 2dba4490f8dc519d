/*
 * Android side of a Flutter plugin that splits text into word and sentence segments with
 * java.text.BreakIterator. onAttachedToEngine opens the method channel and routes calls to
 * onMethodCall. onMethodCall dispatches by method name and returns the resulting lists to Dart,
 * and onDetachedFromEngine clears the handler. wordBoundariesWithSentences reuses wordBoundary on
 * each sentence.
 */
package com.draretra.flutter_tokenizer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.text.BreakIterator

class FlutterTokenizerPlugin: FlutterPlugin, MethodCallHandler {

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.draretra.dev/flutter_tokenizer")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // The argument must be the source text itself. Any other type is checked before the method
    // name and is answered with success(null), not an error.
    if(call.arguments !is String){
      // Error
      result.success(null)
      return
    }
    val source = call.arguments.toString()
    if(call.method == "wordBoundary"){
      result.success(wordBoundary(source))
    } else if(call.method == "wordBoundariesWithSentences"){
      result.success(wordBoundariesWithSentences(source))
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * Segments cover the whole text in order, including spaces and punctuation, so "Hi there" gives
   * ["Hi", " ", "there"]. If an exception occurs, the words gathered so far are returned.
   */
  private fun wordBoundary(text: String?):ArrayList<String>{
    val words = ArrayList<String>()

    try {
      val breakIterator = BreakIterator.getWordInstance()
      breakIterator.setText(text)

      var start = breakIterator.first()
      var end = breakIterator.next()

      while (end != BreakIterator.DONE) {
        val word = text!!.substring(start, end)
        words.add(word)
        start = end
        end = breakIterator.next()
      }
    } catch (e: Exception){
      println("An error occurred: ${e.message}")
    }

    return words
  }

  /**
   * Each entry is a one-key map from a sentence, including its trailing spaces, to that sentence's
   * word segments. Keeping the maps in a list preserves sentence order and duplicate sentences.
   */
  private fun wordBoundariesWithSentences(text: String):ArrayList<Map<String,List<String>>>{
    val sentenceMap= ArrayList<Map<String,List<String>>>()

    try {
      val sentenceIterator = BreakIterator.getSentenceInstance()
      sentenceIterator.setText(text)

      var start = sentenceIterator.first()
      var end = sentenceIterator.next()

      while (end != BreakIterator.DONE) {
        val sentence = text.substring(start, end)
        val words = wordBoundary(sentence)
        sentenceMap.add(mapOf(sentence to words))
        start = end
        end = sentenceIterator.next()
      }
    } catch (e: Exception) {
      println("An error occurred: ${e.message}")
    }

    return sentenceMap
  }

}
