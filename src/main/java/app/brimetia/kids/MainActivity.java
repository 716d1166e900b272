package app.brimetia.kids;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge knows them when it starts.
        registerPlugin(VoiceSetupPlugin.class);
        registerPlugin(BuddyAudioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
