/*
 * Sends SetRingtoneService the same request Radio22800 sends for a bundled track, and checks the
 * result through the system's content and ringtone settings. A ServiceRunner records the service's
 * two result broadcasts and runs each started intent. await then blocks until the success or error
 * broadcast arrives. The runner is closed after each test so that no receiver or service instance
 * carries over.
 */
package com.mivorio.dev137436.app246770;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private ServiceRunner runner;

    @Before
    public void setUp() {
        runner = new ServiceRunner(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        runner.close();
    }

    /**
     * The request Radio22800.setAsSound sends for a bundled track.
     */
    private void setAsSound(String uri, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Tone";
        builder.type = AudioItem.AudioItemType.ASSET;
        // The item is of the ASSET type and titled "Tone". The folder and file name together point
        // at the asset under Radio22800.
        runner.app.startService(new Intent(runner.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build())
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio22800")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in chunks of 4096 bytes until read returns 0 or -1.
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
        // These are the reference bytes. Each default sound must read back exactly these bytes.
        byte[] tone = read(runner.app.getAssets().open("Radio22800/tone.wav"));
        ContentResolver resolver = runner.app.getContentResolver();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // types[i] and flags[i] match by index, so every ringtone type is checked against its own
        // media-store flag.
        for (int i = 0; i < types.length; i++) {
            setAsSound("tone.wav", types[i]);
            runner.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(runner.app, types[i]);
            assertArrayEquals(tone, read(resolver.openInputStream(sound)));
            // The media row must have the flag for this type set to 1 and must keep the title from
            // the request.
            try (Cursor cursor = resolver.query(sound, new String[]{flags[i], MediaStore.MediaColumns.TITLE}, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(1, cursor.getInt(0));
                assertEquals("Tone", cursor.getString(1));
            }
        }
    }

    @Test
    public void unreadableTrackIsAnError() throws Exception {
        // No such asset exists, so the service broadcasts an error and no default ringtone is set.
        setAsSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
        runner.await(SetRingtoneService.BROADCAST_ERROR);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));
    }
}
