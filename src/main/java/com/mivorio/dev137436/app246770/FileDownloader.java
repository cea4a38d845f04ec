package com.mivorio.dev137436.app246770;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * To use this service:
 * 1. Start it with an intent holding {@link FileDownloader#EXTRA_FROM_URI} and {@link FileDownloader#EXTRA_TO_PATH}.
 * 2. Register to handle corresponding intent actions to be called with operation results. See:
 *    <ul>
 *      <li>{@link FileDownloader#ACTION_FD_ERROR}</li>
 *      <li>{@link FileDownloader#ACTION_FD_DOWNLOADED}</li>
 *      <li>{@link FileDownloader#ACTION_FD_PROGRESS}</li>
 *      <li>{@link FileDownloader#ACTION_FD_CANCELLED}</li>
 *    </ul>
 */
public class FileDownloader extends IntentService
{
  /**
   * (INPUT) Action specified by callers to cancel download(s) in progress.
   */
  private static final String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev137436.app246770.FileDownloader.action.CANCEL";
  /**
   * (OUTPUT) Action to broadcast (when applicable) for progress reporting on a download.
   * Receiver will get this message with bundle extras containing url, number of bytes downloaded and total bytes.
   */
  public static final String ACTION_FD_PROGRESS = "com.mivorio.dev137436.app246770.FileDownloader.broadcast.PROGRESS";
  
  /**
   * (OUTPUT) Action to broadcast (when applicable) for reporting download errors.
   * Receiver will get this message with bundle extras containing url and an error message
   */
  public static final String ACTION_FD_ERROR = "com.mivorio.dev137436.app246770.FileDownloader.broadcast.ERROR";
  /**
   * (OUTPUT) Action to broadcast (when applicable) for notifying file download completion.
   * Receiver will get this message with bundle extras containing url and the local absolute filename
   * of the downloaded file.
   */
  public static final String ACTION_FD_DOWNLOADED = "com.mivorio.dev137436.app246770.FileDownloader.broadcast.DOWNLOADED";
  /**
   * (OUTPUT) Action to broadcast when a download is about to start.
   * Receiver will get this message with bundle extras containing url and the local absolute path
   * ({@link java.io.File#getAbsolutePath()}) of the destination file.
   */
  public static final String ACTION_FD_DOWNLOADING = "com.mivorio.dev137436.app246770.FileDownloader.broadcast.DOWNLOADING";
  /**
   * (OUTPUT) Action to broadcast (when applicable) for reporting download cancellation.
   * Receiver will get this message with bundle extras containing url.
   */
  public static final String ACTION_FD_CANCELLED = "com.mivorio.dev137436.app246770.FileDownloader.broadcast.CANCELLED";

  // Action Parameters
  
  /**
   * (INPUT) URL of file to be downloaded.
   * (OUTPUT) URL of file to be downloaded.
   */
  public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app246770.extra.FROM_URI";
  /**
   * (INPUT) Destination file or directory.
   * (OUTPUT) Local absolute path of download destination.
   */
  public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app246770.extra.TO_PATH";
  /**
   * (OUTPUT) Progress in bytes when broadcasting {@link #ACTION_FD_PROGRESS}.
   */
  public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app246770.extra.PROGRESS_BYTES";
  /**
   * (OUTPUT) Total bytes when broadcasting {@link #ACTION_FD_PROGRESS}.
   */
  public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app246770.extra.TOTAL_BYTES";
  
  /**
   * (OUTPUT) Error message encountered when broadcasting {@link #ACTION_FD_ERROR}.
   */
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app246770.extra.ERROR_MESSAGE";

  /**
   * (INPUT) HTTP "Accept" header when attempting to download file.
   */
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app246770.extra.ACCEPT_HEADER";

  /**
   * (INPUT) A string ArrayList of MIME types which are to be denied.
   */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app246770.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * (INPUT) True to overwrite destination files if they already exist.
   * If false, and the destination path exists, the download is skipped.
   * <br/>
   * Default is true.
   */
  public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app246770.extra.OVERWRITE";

  /**
   * (INPUT) An optional parameter, presently used by ACTION_CANCEL_DOWNLOAD.
   * Helps prevent ACTION_CANCEL_DOWNLOAD from being interpreted out-of-order.
   * If not specified (0), this is ignored, but if specified, the cancel intent does nothing if its timestamp
   * is less than the timestamp of the currently-in-process download.
   */
  public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app246770.extra.TIMESTAMP";
  
  private volatile boolean cancelled;
  private volatile boolean cancelReported;
  private volatile String currentUrl;
  private volatile long lastTimestamp;
  LocalBroadcastManager broadcastManager;
  
  public FileDownloader()
  {
    super("FileDownloader");
  }

  /**
   * Returns the destination file on success or skip, null on bad arguments or I/O error; I/O
   * errors are broadcast before returning null.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent callerIntent)
  {
    if (fromUri == null || toPath == null)
      return null;

    File toFile = new File(toPath);
    // With a directory as the destination, the file name is guessed from the URL.
    if (toFile.isDirectory()) {
      // Name the file after the URL being downloaded
      String fileName = URLUtil.guessFileName(fromUri, null, null);
      if (fileName == null)
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

      toFile = new File(toFile, fileName);
    }
    // When overwrite is off and the file is already there, the existing file counts as a success
    // and no request is made.
    if (!overwrite && toFile.exists())
    {
      // If they want to avoid overwriting, and the destination file exists, simply complete the operation.
      return toFile;
    }

    WifiManager.WifiLock wifiLock = null;
    try
    {
      // Download the file!
      // Hold a wifi lock for the duration of the download
      WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

      if (wifiLock != null)
      {
        // The lock is not reference counted, so one release frees it no matter how often it was
        // acquired.
        wifiLock.setReferenceCounted(false);
        try
        {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException ex)
        {
          // A device that cannot take the lock still downloads, just without it.
          ex.printStackTrace();
        }
      }

      String toAbsPath = toFile.getAbsolutePath();

      // Broadcast the DOWNLOADING intent
      Intent intent = new Intent();
      intent.setAction(ACTION_FD_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (callerIntent != null)
        intent.putExtras(callerIntent);

      intent.putExtra(EXTRA_FROM_URI, fromUri);
      intent.putExtra(EXTRA_TO_PATH, toAbsPath);

      broadcastManager.sendBroadcast(intent);

      // Save a new, unique progress reporter and start the download
      progressListener = new ProgressReporter(fromUri, new Intent(callerIntent));
      ProgressReporter listener = progressListener;

      // The timeouts are 30 s to connect and 60 s to read, given in milliseconds.
      HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
      if (connection != null)
      {
        if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
        {
          connection.disconnect();
          throw new FileNotFoundException("Unacceptable content-type.");
        }

        // When no connection is opened, the code skips this step and still returns the file as
        // downloaded.
        HttpDownloader.downloadToFile(connection, toFile, listener);
      }

      return toFile;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      broadcastError(fromUri, e.getMessage(), callerIntent);
    }
    finally
    {
      // The lock is released on every path, including exceptions, but only if it was actually
      // acquired.
      if (wifiLock != null && wifiLock.isHeld())
        wifiLock.release();
    }

    return null;
  }

  ProgressReporter progressListener;
  final class ProgressReporter implements HttpDownloader.ProgressListener
  {
    private String url;
    private Intent originalIntent;
    private long totalBytes;
    boolean cancelled;

    ProgressReporter(String url, Intent originalIntent)
    {
      this.url = url;
      this.originalIntent = originalIntent;
    }
    
    @Override
    public boolean onProgress(long bytesRead)
    {
      if (!cancelled)
        broadcastProgress(url, bytesRead, totalBytes, originalIntent);

      // Returning true tells the downloader to stop; once cancelled, no further progress
      // broadcasts go out.
      return cancelled;
    }

    @Override
    public void setTotalBytes(long totalBytes)
    {
      this.totalBytes = totalBytes;
    }

    @Override
    public int getBufferSize()
    {
      double buffSize = totalBytes;
      buffSize *= .05;
      
      // The buffer is 5% of the reported total, never below 2 MiB; for example a 100 MiB total
      // gives about 5 MiB, and a 10 MiB total gives 2 MiB.
      return Math.max((int)buffSize, 2 * 1024 * 1024);
    }
  }
  
  private void broadcastCancelled(String sourceUri, Intent originalIntent)
  {
    // Broadcast an Intent reporting that the download was cancelled
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_FD_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null)
      broadcastIntent.putExtras(originalIntent);

    broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String sourceUri, String error, Intent originalIntent)
  {
    // Broadcast an Intent reporting the download error
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_FD_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null)
      broadcastIntent.putExtras(originalIntent);

    broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastProgress(String sourceUri, long bytes, long totalBytes, Intent originalIntent)
  {
    // Broadcast an Intent reporting the download progress
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_FD_PROGRESS);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null)
      broadcastIntent.putExtras(originalIntent);

    broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
    broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
    broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Setting both flags lets a download still in progress see the cancellation at its next
    // progress callback.
    cancelled = true;
    if (progressListener != null)
      progressListener.cancelled = true;

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent originalIntent)
  {
    // Cancellation is handled in onStartCommand
    if (ACTION_CANCEL_DOWNLOAD.equals(originalIntent.getAction()))
      return;
    // These fields are volatile because onStartCommand reads them on the main thread while this
    // method runs on the worker thread.
    currentUrl = originalIntent.getStringExtra(EXTRA_FROM_URI);
    lastTimestamp = originalIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = originalIntent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = originalIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> skipMimeTypes = originalIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = originalIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

    // Both extras are required; without them only an error is broadcast, carrying the possibly
    // null URL.
    if (currentUrl == null || toPath == null)
    {
      // Bad arguments
      broadcastError(currentUrl, getString(R.string.error_invalid_parameters), originalIntent);
      return;
    }
    
    // A null result with no cancellation means the error was already broadcast inside
    // downloadFile, so nothing more is sent here.
    File toFile = downloadFile(currentUrl, toPath, acceptHeader, skipMimeTypes, overwrite, originalIntent);
    // The cancel flag is checked before the result, so a cancelled run never reports DOWNLOADED
    // even if a file was returned. A cancel intent has already reported it in onStartCommand.
    if (cancelled)
    {
      if (!cancelReported)
        broadcastCancelled(currentUrl, originalIntent);
    }
    else if (toFile != null)
    {
      // Broadcast the DOWNLOADED intent
      Intent intent = new Intent();
      intent.setAction(ACTION_FD_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null)
        intent.putExtras(originalIntent);

      intent.putExtra(EXTRA_FROM_URI, currentUrl);
      intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
      broadcastManager.sendBroadcast(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD))
      {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        boolean approve = true;
        // A cancel older than the download in progress is ignored; a zero timestamp on either side
        // skips this check.
        if (timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp)
        {
          approve = false;
        }

        // A cancel with no URL stops whatever is running; an empty URL never matches, and any
        // other URL must equal the current one. An older cancel stops nothing either way.
        if (approve && (url == null || (url.length() > 0 && url.equals(currentUrl))))
        {
          cancelled = true;
          if (progressListener != null)
            progressListener.cancelled = true;

          broadcastCancelled(currentUrl, intent);
          cancelReported = true;
          // Cancellation broadcasts and stops right here on the caller's thread, so
          // onHandleIntent, which may still be running, does not broadcast it again when
          // downloadFile returns.
          stopSelf();
        }
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
