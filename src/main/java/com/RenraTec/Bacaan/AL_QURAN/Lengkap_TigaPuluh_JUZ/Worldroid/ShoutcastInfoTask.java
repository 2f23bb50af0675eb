/*
 * Runs in the background to fetch and parse the status page of a stream's server, then hands the
 * result to the listener on the main thread in onPostExecute. Only the first uri argument is used.
 * Parse failures and network errors are caught inside doInBackground and turned into
 * ShoutcastInfo.empty(), so the listener always gets a non-null value unless the task is
 * cancelled.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (/7.html) of a live stream's server. Any failure, a page that
 * does not parse included, gives ShoutcastInfo.empty(). The listener is not told when the task is
 * cancelled.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements LoaderTaskHolder {

    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but replaces its path and query with
            // /7.html; a uri without a port gives -1, which makes URL use the protocol's default
            // port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            // Five-second limits keep a silent server from holding the task for long.
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                SetRingtoneService.copy(in, out);
                // The whole page is buffered in memory and decoded as UTF-8 before parsing; a
                // malformed page throws inside this try and becomes empty().
                return ShoutcastInfo.parse(out.toString("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the empty() return.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Runs on the main thread, so the listener may update views directly.
        listener.onShoutcastInfoLoaded(info);
    }
}
