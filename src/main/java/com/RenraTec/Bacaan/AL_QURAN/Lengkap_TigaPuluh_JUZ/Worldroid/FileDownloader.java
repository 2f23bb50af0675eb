/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that carry the caller's extras. onStartCommand sees every intent
 * first, on the main thread. For a CANCEL it either flags the running download through the shared
 * cancelled fields or records the URI of a queued one, then passes the intent to the queue.
 * onHandleIntent reads the request extras, drops URIs already cancelled, and calls downloadFile.
 * downloadFile holds a wifi lock, broadcasts DOWNLOADING and hands the transfer to UrlDownloader
 * with a ProgressReporter. Afterwards onHandleIntent broadcasts CANCELLED or DOWNLOADED, or
 * nothing more when downloadFile returned null.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy write it on the main thread while the worker
	 * thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * The URI of the download being handled. onStartCommand compares a CANCEL's FROM_URI against
	 * it.
	 */
	private volatile String fromUri;
	/**
	 * The TIMESTAMP extra of the download being handled, or 0 when the request had none.
	 */
	private volatile long timestamp;
	// URIs of queued downloads that a CANCEL reached before their turn
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The reporter for the latest download, kept so that a CANCEL or onDestroy can flag it while
     * UrlDownloader is still transferring.
     */
    ProgressReporter progressReporter;

    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
        super("FileDownloader");
	}

    private File downloadFile(String fromUri, String toPath, String acceptable, Collection<String> unacceptable, boolean overwrite, Intent originalIntent){
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, guessedFilename);
        }

        // With overwrite false, an existing file counts as done without downloading, and
        // onHandleIntent then broadcasts DOWNLOADED for it.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager.WifiLock wifiLock = null;

        try {
            // make sure wifi doesn't turn off
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null){
                // Not reference-counted, so the single release in finally frees the lock however
                // many acquires happened.
                wifiLock.setReferenceCounted(false);
                // If acquire throws UnsupportedOperationException, the exception is only printed
                // and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Resolved to an absolute path so the DOWNLOADING broadcast carries the full path,
            // including any guessed filename.
            toPath = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null){
                // The caller's extras are copied first, so the FROM_URI and TO_PATH put below
                // replace any caller values under those keys.
                broadcastIntent.putExtras(originalIntent.getExtras());
            }

            broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", toPath);

            localBroadcastManager.sendBroadcast(broadcastIntent);

            // Each download gets a fresh reporter holding a copy of the request intent.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, toFile, acceptable, unacceptable, progressReporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success, on IOException and on any other exception, so the lock is never
            // left held.
            if (wifiLock != null && wifiLock.isHeld()){
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null){
            broadcastIntent.putExtras(originalIntent);
        }

        broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null){
            broadcastIntent.putExtras(originalIntent);
        }

        broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Flags both the service and the active reporter so that a running transfer is reported as
        // cancelled and its progress broadcasts stop.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancelling is handled in onStartCommand
        if ("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset per request so a cancel aimed at the previous download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
        // remove returns true only if a CANCEL marked this URI while it was queued. It also
        // consumes the mark, so if the same URI is queued twice, only the first request is
        // skipped.
        if (cancelledUris.remove(fromUri)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // 0 means "no timestamp", which disables the staleness check in onStartCommand.
        timestamp = intent.getLongExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH");
        String acceptable = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null){
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else{
            File file = downloadFile(fromUri, toPath, acceptable, unacceptable, overwrite, intent);
            // Checked before the result, so a stopped transfer reports CANCELLED even when
            // downloadFile returned a file.
            if (cancelled){
                broadcastCancelled(fromUri, intent);
            } else if (file != null){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null){
                    broadcastIntent.putExtras( intent.getExtras() );
                }

                broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TO_PATH", file.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (action != null && action.equals("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.action.CANCEL")){
                String fromUri = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TIMESTAMP", 0);

                // a cancel request older than the running download is ignored
                boolean valid = true;
                // A cancel stamped 100 against a running download stamped 200 is ignored. If
                // either stamp is 0, the check is skipped.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp){
                    valid = false;
                }

                // A null URI cancels whatever is running, an empty one matches nothing, and a
                // matching URI cancels only if its stamp is not stale.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;

                    // The worker reports CANCELLED once the download stops, then goes on with the queue.
                } else if (fromUri.length() > 0 && !fromUri.equals(this.fromUri)) {
                    // A different URI is marked for onHandleIntent to skip. If that URI is never
                    // queued, the mark stays until a later request for it.
                    cancelledUris.add(fromUri);
                }
            }
        }

        // Every intent, CANCEL included, goes to super, which queues it for onHandleIntent; there a
        // CANCEL is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives byte counts from UrlDownloader, broadcasts PROGRESS with the caller's extras, and
     * tells UrlDownloader whether to stop.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Once set by onStartCommand or onDestroy, onProgress stops broadcasting and returns true.
         */
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent){
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getChunkSize() {
            // Five percent of the total, but never under 2 MiB (2,097,152 bytes). For example,
            // 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes or an unset total of 0
            // gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), (1024 * 1024 * 2));
        }

        @Override
        public boolean onProgress(long progress) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null){
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.PROGRESS_BYTES", progress);
                broadcastIntent.putExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.extra.TOTAL_BYTES", totalBytes);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Returns the cancelled flag to UrlDownloader after each progress report.
            return cancelled;
        }
    }

}
