package com.jalsaro.dzikirpagipetangoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes one track the system's ringtone, notification sound or alarm sound. The track (an asset of
 * the playlist folder, or a file) is copied into the public folder for that sound type (Ringtones,
 * Notifications or Alarms), entered in the media store as that type and set as the default. The
 * result is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.dzikirpagipetangoffline.SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = getDirectory(type);
        boolean done = false;

        if (item != null && item.uri != null && directory != null) {
            try {
                done = saveAsSound(item, folder, type, directory);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * The public folder for a RingtoneManager type, or null for any other value.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * An asset track's uri is a file name inside the playlist folder; any other track's uri is a
     * file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;

            if (folder != null && folder.length() > 0) {
                path = folder + "/" + item.uri;
            }
            return getAssets().open(path);
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Copies the track into the public folder of the sound type, enters it in the media store as
     * a sound of that type and makes it the default. From Android 10 the media store makes the
     * file itself and hands back a stream to fill; before, the file is written directly and
     * entered by path, replacing an entry an earlier run left for the same path.
     */
    private boolean saveAsSound(AudioItem item, String folder, int type, String directory)
            throws IOException {
        String name = new File(item.uri).getName();
        String mimeType = null;

        if (name.lastIndexOf('.') >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        InputStream in = openTrack(item, folder);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(collection, values);

            if (uri == null) {
                in.close();
                return false;
            }
            copy(in, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            uri = resolver.insert(collection, values);

            if (uri == null) {
                return false;
            }
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
