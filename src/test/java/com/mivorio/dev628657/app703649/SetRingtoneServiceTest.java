/*
 * Checks that SetRingtoneService sets an asset item as the default ringtone and refuses both a
 * stream item and a file the test treats as absent. Each outcome is judged by the action of the
 * last broadcast the service sent.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.mivorio.dev628657.app703649.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes the item, the folder and the ringtone type, and handles the request synchronously.
     * The last broadcast's action is returned with the prefix removed, so success reads
     * "RINGTONE_SET" and a refusal reads "ERROR".
     */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio223714");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P, "");
    }

    @Test
    public void setsAnAssetAsTheRingtone() {
        assertEquals("RINGTONE_SET", set(new AudioItem("Intro", "intro.wav", "", TrackType.ASSET), RingtoneManager.TYPE_RINGTONE));
        // After success the default ringtone URI for that type is set.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
    }

    @Test
    public void refusesALiveStreamAndAMissingFile() {
        // A STREAM item is refused for the alarm type, and the asset "gone.wav" is refused for the
        // notification type.
        assertEquals("ERROR", set(new AudioItem("Radio", "http://radio.example.com:8000/live", "", TrackType.STREAM),
                RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR", set(new AudioItem("Gone", "gone.wav", "", TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION));
    }
}
