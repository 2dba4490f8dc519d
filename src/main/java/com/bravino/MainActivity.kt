package com.bravino

import io.flutter.embedding.android.FlutterActivity

/**
 * Minimal Flutter host.
 */
class MainActivity : FlutterActivity()
