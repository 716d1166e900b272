package app.brimetia.kids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** BuddyAudio.play and playWav. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private static final byte[] WAV = "RIFF....WAVEfmt ".getBytes();
    private final Page page = new Page();

    /** The phone's part: the media player can play every file, each for one second. */
    @Before
    public void player() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    private String play(File file) {
        return page.outcome(page.call("BuddyAudio", "play", "{\"path\":\"" + file.getPath() + "\"}"));
    }

    private String playWav(String base64) {
        return page.call("BuddyAudio", "playWav", "{\"wav\":\"" + base64 + "\"}");
    }

    private void playFor(Duration time) {
        ShadowSystemClock.advanceBy(time);
        page.runMain();
    }

    @Test
    public void playResolvesOnceAFileInTheCacheStarts() throws Exception {
        File file = new File(page.activity.getCacheDir(), "voice-1.m4a");
        Files.write(file.toPath(), WAV);
        assertEquals("resolved", play(file));
    }

    @Test
    public void playRejectsPathsOutsideTheCacheAndMissingFiles() throws Exception {
        File outside = new File(page.activity.getFilesDir(), "voice.m4a");
        Files.write(outside.toPath(), WAV);
        assertEquals("unavailable", play(outside));
        assertEquals("unavailable", play(new File(page.activity.getCacheDir(), "../files/voice.m4a")));
        assertEquals("unavailable", play(new File(page.activity.getCacheDir(), "missing.m4a")));
        assertEquals("unavailable", play(new File("")));
    }

    @Test
    public void playWavResolvesWhenPlaybackCompletes() throws Exception {
        String id = playWav(Base64.encodeToString(WAV, Base64.NO_WRAP));
        assertArrayEquals(WAV, Files.readAllBytes(new File(page.activity.getCacheDir(), "buddy-speak.wav").toPath()));
        assertNull(page.outcome(id));
        playFor(Duration.ofSeconds(2));
        assertEquals("resolved", page.outcome(id));
    }

    @Test
    public void playWavRejectsEmptyAndMalformedData() {
        assertEquals("unavailable", page.outcome(playWav("")));
        // One character is a cut-off quantum: Android's decoder throws on it.
        assertEquals("unavailable", page.outcome(playWav("A")));
    }

    @Test
    public void stopDuringPlayWavCancelsIt() {
        String id = playWav(Base64.encodeToString(WAV, Base64.NO_WRAP));
        assertEquals("resolved", page.outcome(page.call("BuddyAudio", "stop", "{}")));
        assertEquals("cancelled", page.outcome(id));
        playFor(Duration.ofSeconds(2));
        assertEquals("cancelled", page.outcome(id));
    }
}
