package ro.valnedor.sotaspotter.net;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ro.valnedor.sotaspotter.common.Utils;

/**
 * Enum singleton: one download state is shared by the whole process. initialize() must run before
 * the other methods; until it does, dm is null and they log and return a neutral value. Only one
 * download is tracked at a time, through downloadId.
 */
public enum SummitsDatabaseDownloader {
  INSTANCE;

  private static final String TAG = "SummitsDatabaseDownloader";

  /**
   * Marks "no download tracked". It is set after a cancel, and before each new enqueue, so a
   * failed start leaves nothing tracked.
   */
  private static final long INVALID_DOWNLOAD_ID = -1L;

  private DownloadManager dm;
  private long downloadId = INVALID_DOWNLOAD_ID;
  private Context mContext;

  /**
   * Every call replaces mContext, which is used for logging and for the destination directory. The
   * system service is looked up only while dm is still null.
   */
  public void initialize(final Context context) {

    mContext = context;

    Utils.LogV(mContext, TAG, "initialize()");

    if (dm == null) {
      dm = (DownloadManager) context.getSystemService(
          Context.DOWNLOAD_SERVICE);

      if (dm == null) {
        Utils.LogE(mContext, TAG, "Could not get download manager");
      }
    }
  }

  /**
   * Replaces any tracked download with a new one. destinationPath is relative to the root of the
   * app's external files directory, because the type argument is null. Failures are only logged.
   */
  public void start(final String url, final String destinationPath) {

    if (dm == null) {
      Utils.LogE(mContext, TAG, "Cannot start download: the download manager is " +
          "null");
      return;
    }

    Utils.LogD(mContext, TAG, "Starting download: from [" + url + "] to [" +
        destinationPath + "]");

    // If an old download exists, remove it
    if (downloadId != INVALID_DOWNLOAD_ID) {
      // remove() also deletes any partial or complete file that the earlier download left behind.
      dm.remove(downloadId);
      downloadId = INVALID_DOWNLOAD_ID;
    }

    // Create request for android download manager
    try {
      DownloadManager.Request request;
      request = new DownloadManager.Request(Uri.parse(url));

      // Set the local destination for the downloaded file
      request.setDestinationInExternalFilesDir(mContext,
          null, destinationPath);
      // Hidden, so the download runs without a system notification. The platform allows this only
      // with the DOWNLOAD_WITHOUT_NOTIFICATION permission.
      request.setNotificationVisibility(DownloadManager.Request
          .VISIBILITY_HIDDEN);

      // Enqueue a new download and save the download id
      downloadId = dm.enqueue(request);
      Utils.LogD(mContext, TAG, "Download started: " + url);
    } catch (NullPointerException e) {
      // After either failure, downloadId stays INVALID_DOWNLOAD_ID, because the old id was cleared
      // before the request was built.
      Utils.LogE(mContext, TAG, "Download failed. NullPointerException: " +
          e.getMessage());
    } catch (IllegalStateException e) {
      Utils.LogE(mContext, TAG, "Download failed. IllegalStateException: " +
          e.getMessage());
    }
  }

  /**
   * Removes the tracked download only if the download manager still has a row for it. Otherwise
   * downloadId is left unchanged.
   */
  public void cancel() {

    if (dm == null) {
      Utils.LogE(mContext, TAG, "Cannot cancel download: the download manager is " +
          "null");
      return;
    }

    Utils.LogD(mContext, TAG, "Canceling download");

    // Create new query to filter by the download Id
    DownloadManager.Query query = new DownloadManager.Query();
    // With INVALID_DOWNLOAD_ID the filter matches no row, so "nothing tracked" falls into the
    // empty-cursor branch below.
    query.setFilterById(downloadId);

    // Execute the query
    Cursor cursor = dm.query(query);

    // Check if download exists
    if (cursor.getCount() == 0) {
      Utils.LogE(mContext, TAG, "No downloads found");
      cursor.close();
      return;
    }

    cursor.close();

    // Remove the download using the downloadId
    dm.remove(downloadId);
    downloadId = INVALID_DOWNLOAD_ID;

    Utils.LogD(mContext, TAG, "Download canceled.");
  }

  /**
   * Returns the COLUMN_LOCAL_URI value, which is a URI string rather than a bare file path.
   * Returns null when dm is missing or no row matches.
   */
  public String getDestinationPath() {

    if (dm == null) {
      Utils.LogE(mContext, TAG, "Cannot get destination path: the download manager is " +
          "null");
      return null;
    }

    String path = null;

    // Create new query to filter by the download Id
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);

    // Execute the query
    Cursor cursor = dm.query(query);

    // Check if download exists
    if (cursor.getCount() == 0) {
      Utils.LogE(mContext, TAG, "No downloads found");
      cursor.close();
      return path;
    }

    // Move cursor to first result
    cursor.moveToFirst();

    // Get the download path
    path = cursor.getString(cursor.getColumnIndex(DownloadManager.
        COLUMN_LOCAL_URI));

    cursor.close();

    Utils.LogD(mContext, TAG, "Destination file path: " + path);

    return path;
  }

  /**
   * Pending, running and paused count as downloading. Successful, failed, any other status, or a
   * missing row count as not downloading.
   */
  public boolean isDownloading() {

    if (dm == null) {
      Utils.LogE(mContext, TAG, "Cannot check if a download is in progress: the " +
          "download manager is null");
      return false;
    }

    boolean downloading = false;

    // Create new query to filter by the download Id
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);

    // Execute the query
    Cursor cursor = dm.query(query);

    // Check if download exists
    if (cursor.getCount() == 0) {
      Utils.LogE(mContext, TAG, "No downloads found");
      cursor.close();
      return false;
    }

    // Move cursor to first result
    cursor.moveToFirst();

    int downloadStatus = cursor.getInt(cursor.
        getColumnIndex(DownloadManager.COLUMN_STATUS));

    // Status will be one of:
    // STATUS_FAILED, STATUS_PAUSED, STATUS_PENDING, STATUS_RUNNING, STATUS_SUCCESSFUL
    switch (downloadStatus) {
      case DownloadManager.STATUS_PENDING:
      case DownloadManager.STATUS_RUNNING:
        downloading = true;
        break;
      // A paused download still counts as in progress, because the download manager resumes it by
      // itself. Only the pause reason is logged.
      case DownloadManager.STATUS_PAUSED:
        downloading = true;
        Utils.LogI(mContext, TAG, reasonMessage(cursor));
        break;
      case DownloadManager.STATUS_SUCCESSFUL:
      case DownloadManager.STATUS_FAILED:
      default:
        downloading = false;
    }
    cursor.close();

    if (downloading) {
      Utils.LogD(mContext, TAG, "Still downloading...");
    } else {
      Utils.LogD(mContext, TAG, "Not downloading.");
    }

    return downloading;
  }

  /**
   * Returns a percentage from 0 to 100, computed as bytes downloaded over total size. Returns 0
   * when dm is missing, no row matches or the total size is not known.
   */
  public int getProgress() {

    if (dm == null) {
      Utils.LogE(mContext, TAG, "Cannot get progress: the download manager is null");
      return 0;
    }

    int progress = 0;

    // Create new query to filter by the download Id
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);

    // Execute the query
    Cursor cursor = dm.query(query);

    // Check if download exists
    if (cursor.getCount() == 0) {
      Utils.LogE(mContext, TAG, "No downloads found");
      cursor.close();
      return progress;
    }

    // Move cursor to first result
    cursor.moveToFirst();

    int downloadBytesSoFar = cursor.getInt(cursor.
        getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    int downloadTotalSize = cursor.getInt(cursor.
        getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

    // Widening to long before multiplying keeps bytes * 100 from overflowing int. Example:
    // 30,000,000 of 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75. A size not yet known
    // (-1) or 0 leaves the progress at 0.
    if (downloadTotalSize > 0) {
      progress = (int) ((long) downloadBytesSoFar * 100 / downloadTotalSize);
    }

    // Log status message
    Utils.LogD(mContext, TAG, statusMessage(cursor) + " " + progress + "% (" +
        downloadBytesSoFar + " / " + downloadTotalSize + ")");

    cursor.close();

    return progress;
  }

  /**
   * Get a status message for the given download.
   * @param cursor The cursor obtained for the download query.
   */
  private String statusMessage(Cursor cursor) {
    String msg;
    // Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
      case DownloadManager.STATUS_FAILED:
        msg = "Download failed";
        break;
      case DownloadManager.STATUS_PAUSED:
        msg = "Download paused";
        break;
      case DownloadManager.STATUS_PENDING:
        msg = "Download pending";
        break;
      case DownloadManager.STATUS_RUNNING:
        msg = "Download in progress";
        break;
      case DownloadManager.STATUS_SUCCESSFUL:
        msg = "Download complete";
        break;
      default:
        msg = "Download is nowhere in sight";
        break;
    }
    return msg;
  }

  /**
   * Get a description for the reason why
   * the given download is in the state it's in.
   * @param cursor The cursor obtained for the download query.
   */
  private String reasonMessage(Cursor cursor) {
    String result;
    // Both error and pause codes live in COLUMN_REASON. ERROR_* values apply when the status is
    // failed, PAUSED_* values when it is paused.
    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))) {
      case DownloadManager.ERROR_CANNOT_RESUME:
        result = "Error: possibly transient error occurred but we can't " +
            "resume the download";
        break;
      case DownloadManager.ERROR_DEVICE_NOT_FOUND:
        result =
            "Error: no external storage device was found";
        break;
      case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
        result =
            "Error: the requested destination file already exists (the " +
                "download manager will not overwrite an existing file)";
        break;
      case DownloadManager.ERROR_FILE_ERROR:
        result =
            "Error: a storage issue arose which doesn't fit under any " +
                "other error code";
        break;
      case DownloadManager.ERROR_HTTP_DATA_ERROR:
        result =
            "Error: an error receiving or processing data occurred at " +
                "the HTTP level";
        break;
      case DownloadManager.ERROR_INSUFFICIENT_SPACE:
        result =
            "Error: there was insufficient storage space";
        break;
      case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
        result =
            "Error: there were too many redirects";
        break;
      case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
        result = "Error: an HTTP code was received that download manager " +
            "can't handle";
        break;
      case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
        result =
            "Download paused: the download exceeds a size limit for " +
                "downloads over the mobile network and the download manager " +
                "is waiting for a Wi-Fi connection to proceed";
        break;
      case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
        result =
            "Download paused: the download is waiting for network " +
                "connectivity to proceed";
        break;
      case DownloadManager.PAUSED_WAITING_TO_RETRY:
        result =
            "Download paused: the download is paused because some" +
                " network error occurred and the download manager is waiting" +
                " before retrying the request";
        break;
      case DownloadManager.PAUSED_UNKNOWN:
        result =
            "Download paused: the download is paused for some other reason";
        break;
      default:
        result = "Unknown reason";
        break;
    }
    return result;
  }
}
