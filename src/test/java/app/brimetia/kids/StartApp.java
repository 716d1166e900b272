package app.brimetia.kids;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric, which stands in for the phone: starts MainActivity, fails unless
 * the bridge registered BuddyAudio and VoiceSetup, and prints their ids. With -Dcalls=FILE it then
 * posts each line of FILE to the bridge as the page's androidBridge.postMessage does, and prints
 * what the bridge sends back to the page. It plays the page's part only: no device events.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Page page = new Page();
        for (String name : new String[] {"BuddyAudio", "VoiceSetup"}) {
            PluginHandle plugin = page.bridge.getPlugin(name);
            assertNotNull(name + " is registered", plugin);
            System.out.println("plugin: " + plugin.getId());
        }
        String calls = System.getProperty("calls");
        if (calls == null) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) continue;
            System.out.println("page: " + line);
            for (String answer : page.post(line)) {
                System.out.println("bridge: " + answer);
            }
        }
    }
}
