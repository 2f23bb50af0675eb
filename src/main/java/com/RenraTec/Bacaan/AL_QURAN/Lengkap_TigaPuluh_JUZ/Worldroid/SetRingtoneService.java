/*
 * Handles one request per intent on the IntentService worker thread, one intent at a time: it
 * reads the item, folder and type extras, picks the public folder and media-store flag column for
 * the type, copies the track there through open and copy, replaces its media-store row and sets
 * the new row as the default for the type. Every outcome, success or any exception in any step,
 * becomes a single local broadcast, so only receivers inside this process hear it. copy is also
 * used by ShoutcastInfoTask.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default one. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys and the result actions, so senders and receivers must build
     * the same full strings.
     */
    private static final String PREFIX = "com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // An intent without a type is treated as a ringtone request.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            String directory;
            String flagColumn;
            // Each type maps to its own public folder and flag column; any other type value is
            // filed like a ringtone.
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
            }

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
            // below throws and the error path reports it.
            dir.mkdirs();
            // The file is named after the last path segment of the item's uri, so a path ending in
            // "b.mp3" becomes "b.mp3" in the folder, and an existing file of that name is
            // overwritten.
            File file = new File(dir, new File(Uri.parse(audioItem.uri).getPath()).getName());
            // try-with-resources closes both streams even when the copy fails, before the media
            // store sees the file.
            try (InputStream in = open(audioItem, folder); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }

            String path = file.getAbsolutePath();
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            // The extension is taken from the file name, so "b.mp3" gives "mp3" and "audio/mpeg";
            // an unknown extension gives null and the fallback below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the column for the chosen type is set, so the file is listed as that kind of
            // sound only.
            values.put(flagColumn, true);

            // A row left from setting the same file before is replaced.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // The insert must follow the delete; in the other order the new row would match the
            // path and be deleted as well.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // A null row uri would leave nothing to set as default, so it is turned into an
                // exception and reported through the ERROR broadcast.
                throw new IllegalStateException("Unable to add " + path + " to the media store");
            }
            // Uses the requested type, which for unknown values may differ from the ringtone
            // folder chosen above.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            // Every failure, from a missing item to a network or media-store error, ends here, and
            // its toString goes out as the message.
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE", e.toString());
        }
        // Both the success and the error intent carry CATEGORY_DEFAULT, so receivers filtering on
        // that category get either.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist folder, a remote track over HTTP, anything else as a
     * local file.
     */
    private InputStream open(AudioItem audioItem, String folder) throws Exception {
        if (audioItem.isAsset()) {
            // With a non-empty folder the asset is read from inside it, e.g. folder "quran" and
            // uri "001.mp3" open "quran/001.mp3"; otherwise the uri is the asset path itself.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        }
        if (audioItem.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            connection.setConnectTimeout(15000);
            // Both limits are 15 seconds; a stalled connect or read throws and ends in the ERROR
            // broadcast.
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }
        // Only the path part of the uri is used, so a file: uri and a plain path open the same
        // file.
        return new FileInputStream(Uri.parse(audioItem.uri).getPath());
    }

    /**
     * Copies in 8 KB chunks until end of stream; it closes neither stream, leaving that to the
     * caller.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
