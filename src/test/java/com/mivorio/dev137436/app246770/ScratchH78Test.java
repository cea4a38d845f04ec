package com.mivorio.dev137436.app246770;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchH78Test {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("extcache=" + app.getExternalCacheDir() + " cache=" + app.getCacheDir() + " files=" + app.getFilesDir());
        System.out.println("env ext=" + android.os.Environment.getExternalStorageDirectory());
        System.out.println("net=" + NetworkChecker.isAvailable());
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = "tone.wav"; b.type = AudioItem.AudioItemType.ASSET; b.title = "Tone";
        Intent i = new Intent(app, SetRingtoneService.class);
        i.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, b.build());
        i.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio22800");
        i.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 1);
        Uri ins = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
        System.out.println("insert=" + ins);
        System.out.println("out=" + (ins == null ? null : app.getContentResolver().openOutputStream(ins)));
        System.out.println("type=" + (ins == null ? null : app.getContentResolver().getType(ins)));
        SetRingtoneService s = Robolectric.buildService(SetRingtoneService.class, i).create().get();
        java.lang.reflect.Method m = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s, i);
        System.out.println("default=" + RingtoneManager.getActualDefaultRingtoneUri(app, 1));
    }
}
