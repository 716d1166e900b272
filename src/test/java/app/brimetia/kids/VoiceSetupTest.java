package app.brimetia.kids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VoiceSetup.openSettings. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSetupTest {
    private final Page page = new Page();

    private String openSettings() {
        return page.outcome(page.call("VoiceSetup", "openSettings", "{}"));
    }

    @Test
    public void openSettingsStartsTheTtsSettings() {
        assertEquals("resolved", openSettings());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openSettingsFallsThroughToTheFirstActivityThatStarts() {
        // The phone's part: only installed activities start.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertEquals("No voice settings activity.", openSettings());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(store, browser);
        assertEquals("resolved", openSettings());
        assertEquals(store.getData(), shadowOf(page.activity).getNextStartedActivity().getData());
    }
}
