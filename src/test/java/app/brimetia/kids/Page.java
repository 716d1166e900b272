package app.brimetia.kids;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.RecognitionService;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app's web page under Robolectric: starts MainActivity, posts messages to the bridge's
 * androidBridge interface as the page does, and keeps the answers the bridge sends back.
 */
final class Page {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> app;
    final MainActivity activity;
    final Bridge bridge;
    private final MessageHandler androidBridge;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    private int callbacks;

    Page() {
        // Capacitor reads the WebView package's version when the bridge starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        bridge = activity.getBridge();
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        runMain();
    }

    /** Posts one message as the page's androidBridge.postMessage does, and returns the new answers. */
    List<String> post(String json) {
        androidBridge.postMessage(json);
        return settle();
    }

    /** Calls a plugin method with the given options (JSON) and returns the call's callback id. */
    String call(String pluginId, String methodName, String options) {
        String id = String.valueOf(++callbacks);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    /** Lets the bridge's thread finish what was posted, then runs the main thread's tasks. */
    private List<String> settle() {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        try {
            assertTrue("bridge thread idle", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return runMain();
    }

    /**
     * Runs the main thread's due tasks one at a time, keeping each answer sent to the page, as the
     * web view keeps only the last script. Returns the answers' scripts in the order sent.
     */
    List<String> runMain() {
        List<String> sent = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith(ANSWER)) {
                lastScript = script;
                try {
                    JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                    answers.put(answer.getString("callbackId"), answer);
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
                sent.add(script);
            }
        }
        return sent;
    }

    /** The phone's part: the user has given the app the microphone. */
    void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The phone's part: the microphone is given and a speech recognizer is installed. */
    void withRecognizer() {
        grantMicrophone();
        installService(RecognitionService.SERVICE_INTERFACE, "com.example.asr");
    }

    /** The phone's part: installs a package whose service answers the given action. */
    void installService(String action, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = packageName;
        info.serviceInfo.name = packageName + ".Service";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** The recorder BuddyAudio opened last. */
    MediaRecorder recorder() throws Exception {
        Field field = BuddyAudioPlugin.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(bridge.getPlugin("BuddyAudio").getInstance());
    }

    /** The phone's part: the microphone writes this many bytes to the file the recorder was given. */
    File microphoneWrites(int bytes) throws Exception {
        File file = new File(shadowOf(recorder()).getOutputPath());
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /** "resolved", the rejection's message, or null while the call has no answer. */
    String outcome(String id) {
        JSONObject answer = answers.get(id);
        if (answer == null) return null;
        return answer.optBoolean("success") ? "resolved" : answer.optJSONObject("error").optString("message");
    }

    /** The data a call resolved with. */
    JSONObject data(String id) {
        return answers.get(id).optJSONObject("data");
    }
}
