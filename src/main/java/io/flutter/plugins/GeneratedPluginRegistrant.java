package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's plug-ins with its engine; in a Flutter app the tool writes this file. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new health.mitra.landmarker.MitraLandmarkerPlugin());
  }
}
