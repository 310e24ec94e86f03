package com.jalsaro.dzikirpagipetangoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes one track the system's ringtone, notification sound or alarm sound. The track (an asset of
 * the playlist folder, or a file) is copied into the public folder for that sound type, entered in
 * the media store as that type and set as the default. The result is broadcast as RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.dzikirpagipetangoffline.SetRingtoneService";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + ".ERROR";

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
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, new File(item.uri).getName());
                copy(openTrack(item, folder), file);
                Uri uri = register(item, file, type);

                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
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

    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Enters the copied file in the media store as a sound of the given type, replacing an entry
     * left for the same path by an earlier run, and returns its content uri.
     */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }
}
