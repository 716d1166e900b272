package app.brimetia.kids;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/** Opens the first launchable of: system TTS settings, voice-data installers, or the TTS store page. */
@CapacitorPlugin(name = "VoiceSetup")
public class VoiceSetupPlugin extends Plugin {
  @PluginMethod
  public void openSettings(PluginCall call) {
    if (launch(settingsIntents())) {
      call.resolve();
    } else {
      call.reject("No voice settings activity.");
    }
  }

  /**
   * List order is priority, because launch() opens the first entry that starts. System TTS
   * settings come first, then the generic and per-package voice-data installers, then the
   * voice-data check, then the store app, and the web store page last.
   */
  private List<Intent> settingsIntents() {
    List<Intent> intents = new ArrayList<>();
    intents.add(withDefault("com.android.settings.TTS_SETTINGS"));
    intents.add(withDefault("android.settings.TTS_SETTINGS"));
    intents.add(explicit("com.android.settings", "com.android.settings.Settings$TextToSpeechSettingsActivity"));
    intents.add(explicit("com.android.settings", "com.android.settings.tts.TextToSpeechSettings"));
    intents.add(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
    // An intent for a package that is not installed fails to start and is skipped.
    for (String pkg : new String[] {
      "com.google.android.tts", "com.iflytek.speechcloud", "com.iflytek.speechsuite", "com.samsung.SMT", "com.huawei.hiai"
    }) {
      Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
      install.setPackage(pkg);
      intents.add(install);
    }
    intents.add(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
    intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")));
    intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
    return intents;
  }

  private Intent withDefault(String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private Intent explicit(String pkg, String cls) {
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(pkg, cls));
    return intent;
  }

  /**
   * Any exception moves on to the next intent. Without an activity, NEW_TASK is needed to start
   * from a plain context. Returns false only when every intent fails.
   */
  private boolean launch(List<Intent> intents) {
    for (Intent intent : intents) {
      try {
        if (getActivity() != null) getActivity().startActivity(intent);
        else {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(intent);
        }
        return true;
      } catch (ActivityNotFoundException ignored) {
      } catch (Exception ignored) {
      }
    }
    return false;
  }
}
