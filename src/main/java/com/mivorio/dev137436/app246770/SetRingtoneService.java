package com.mivorio.dev137436.app246770;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * IntentService that copies a track's sound into the shared storage for ringtones, notification
 * sounds or alarms, registers it in the MediaStore, makes it the default sound of that type and
 * reports RINGTONE_SET or ERROR as a local broadcast carrying the request's extras. Setting the
 * default needs the WRITE_SETTINGS grant, and below Android Q the copy needs storage permission.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app246770.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app246770.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app246770.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app246770.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app246770.SetRingtoneService.ERROR";
    /**
     * The cache file Radio22800 keeps its downloads in; a remote track is set from its copy there.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        boolean set = false;
        try {
            set = item != null && item.uri != null && setSound(item, folder, type);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        final Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * False for a type other than ringtone (1), notification (2) or alarm (4).
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        final String typeColumn;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            return false;
        }

        // A remote track is taken from its downloaded copy; assets and local files from their uri.
        final String path = item.type == AudioItem.AudioItemType.REMOTE_FILE ? getCachedPath(item.uri) : item.uri;
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : (dot > 0 ? name.substring(0, dot) : name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(typeColumn, true);

        final Uri uri;
        final InputStream in = openSound(item, folder, path);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = insertMedia(in, name, directory, values);
            } else {
                uri = insertFile(in, name, directory, values);
            }
        } finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private InputStream openSound(AudioItem item, String folder, String path) throws IOException {
        switch (item.type) {
            case ASSET:
                return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path);
            case LOCAL_FILE:
                // A uri with a scheme (file, content) goes through the resolver, a bare path is a file.
                return Uri.parse(path).getScheme() != null
                        ? getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path);
            case REMOTE_FILE:
                return new FileInputStream(path);
            default:
                throw new FileNotFoundException("A live stream has no sound file: " + path);
        }
    }

    /**
     * The kept download of uri, from the cache in memory or else from its file.
     */
    private String getCachedPath(String uri) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null) {
            cache = new AudioCacheMap();
            cache.load(this, CACHE_FILENAME, new CancelFlag());
        }
        if (!cache.isStored(uri)) {
            throw new FileNotFoundException("Not downloaded: " + uri);
        }
        return cache.getFilePath(uri);
    }

    /**
     * Android Q and later: a new MediaStore entry under the shared directory, written through the
     * resolver and published once complete.
     */
    private Uri insertMedia(InputStream in, String name, String directory, ContentValues values) throws IOException {
        final ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        boolean published = false;
        try {
            final OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Unable to write " + uri);
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            final ContentValues publish = new ContentValues();
            publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, publish, null, null);
            published = true;
        } finally {
            if (!published) {
                resolver.delete(uri, null, null);
            }
        }
        return uri;
    }

    /**
     * Before Android Q: a file in the public directory, registered by its path in place of an
     * earlier entry for the same file.
     */
    @SuppressWarnings("deprecation")
    private Uri insertFile(InputStream in, String name, String directory, ContentValues values) throws IOException {
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, name);
        final OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        final String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
