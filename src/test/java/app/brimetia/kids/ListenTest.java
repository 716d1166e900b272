package app.brimetia.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** BuddyAudio.recognize, stopRecognize, startRecording, stopRecording and cancelRecording. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    private final Page page = new Page();

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static String language() {
        return recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    /** The phone's part: the recognizer hears these candidates. */
    private void hears(String... matches) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matches)));
        recognizer().triggerOnResults(results);
        page.runMain();
    }

    private void fails(int error) {
        recognizer().triggerOnError(error);
        page.runMain();
    }

    /** The phone's part: the user answers the microphone prompt. */
    private void answerPrompt(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        if (grant) page.grantMicrophone();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        page.runMain();
    }

    @Test
    public void recognizeAsksForTheMicrophoneAndResolvesTheTrimmedTopMatchInEnglish() throws Exception {
        page.installService(RecognitionService.SERVICE_INTERFACE, "com.example.asr");
        String id = page.call("BuddyAudio", "recognize", "{}");
        answerPrompt(true);
        assertEquals("en-US", language());
        hears(" hello there ", "hello");
        assertEquals("resolved", page.outcome(id));
        assertEquals("hello there", page.data(id).getString("text"));
    }

    @Test
    public void aDeniedMicrophoneRejectsRecognize() {
        String id = page.call("BuddyAudio", "recognize", "{}");
        answerPrompt(false);
        assertEquals("permission", page.outcome(id));
    }

    @Test
    public void aDeniedMicrophoneRejectsRecording() {
        String id = page.call("BuddyAudio", "startRecording", "{}");
        answerPrompt(false);
        assertEquals("permission", page.outcome(id));
    }

    @Test
    public void recognizeIsUnavailableWithoutARecognizer() {
        page.grantMicrophone();
        assertEquals("unavailable", page.outcome(page.call("BuddyAudio", "recognize", "{}")));
    }

    @Test
    public void anUnsupportedLanguageRetriesOnceInChinese() throws Exception {
        page.withRecognizer();
        String id = page.call("BuddyAudio", "recognize", "{}");
        fails(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        assertEquals("zh-CN", language());
        hears("你好");
        assertEquals("你好", page.data(id).getString("text"));

        String again = page.call("BuddyAudio", "recognize", "{}");
        fails(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        fails(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertEquals("unavailable", page.outcome(again));
    }

    @Test
    public void recognizerErrorsAndBlankMatchesMapToCodes() {
        page.withRecognizer();
        int[] errors = {
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_CLIENT
        };
        String[] codes = {"nomatch", "nomatch", "permission", "network", "network", "unavailable"};
        for (int i = 0; i < errors.length; i++) {
            String id = page.call("BuddyAudio", "recognize", "{}");
            fails(errors[i]);
            assertEquals(codes[i], page.outcome(id));
        }
        String blank = page.call("BuddyAudio", "recognize", "{}");
        hears("  ");
        assertEquals("nomatch", page.outcome(blank));
    }

    @Test
    public void aNewRecognizeOrStopRecognizeCancelsThePendingRecognize() {
        page.withRecognizer();
        String earlier = page.call("BuddyAudio", "recognize", "{}");
        String id = page.call("BuddyAudio", "recognize", "{}");
        assertEquals("cancelled", page.outcome(earlier));
        ShadowSpeechRecognizer listening = recognizer();
        assertEquals("resolved", page.outcome(page.call("BuddyAudio", "stopRecognize", "{}")));
        assertEquals("cancelled", page.outcome(id));
        assertTrue(listening.isDestroyed());
    }

    @Test
    public void aRecordingIsKeptFromStartToStop() throws Exception {
        String start = page.call("BuddyAudio", "startRecording", "{}");
        answerPrompt(true);
        assertEquals("resolved", page.outcome(start));
        ShadowMediaRecorder recorder = shadowOf(page.recorder());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(16000, recorder.getAudioSamplingRate());
        File file = page.microphoneWrites(800);
        assertEquals(page.activity.getCacheDir(), file.getParentFile());
        assertTrue(file.getName().matches("voice-\\d+\\.m4a"));
        String stop = page.call("BuddyAudio", "stopRecording", "{}");
        assertEquals(file.getAbsolutePath(), page.data(stop).getString("path"));
        assertTrue(file.exists());
    }

    @Test
    public void recordingRules() throws Exception {
        page.grantMicrophone();
        assertEquals("unavailable", page.outcome(page.call("BuddyAudio", "stopRecording", "{}")));

        page.call("BuddyAudio", "startRecording", "{}");
        File tooShort = page.microphoneWrites(799);
        assertEquals("short", page.outcome(page.call("BuddyAudio", "stopRecording", "{}")));
        assertFalse(tooShort.exists());

        page.call("BuddyAudio", "startRecording", "{}");
        File cancelled = page.microphoneWrites(1000);
        assertEquals("resolved", page.outcome(page.call("BuddyAudio", "cancelRecording", "{}")));
        assertFalse(cancelled.exists());
    }
}
