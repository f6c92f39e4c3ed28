/*
 * Appends timestamped lines to "sotaspotter.log" in the app's external files directory through one
 * shared instance. Creating that instance first rewrites the file to keep only entries from the
 * last 168 hours, then opens a reader and an appending writer on it. Every step swallows I/O
 * failures, so a logger whose writer could not be opened silently drops writes. close releases the
 * streams and clears the instance, so the next getInstance reopens the file and filters it again.
 */
package ro.valnedor.sotaspotter.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Logger {
    /** Singleton instance. */
    private static Logger instance = null;

    /** Reading input streams. */
    private FileInputStream fis;
    private DataInputStream dis;
    private BufferedReader br;

    /** Writing output streams. */
    private FileOutputStream fos;
    private DataOutputStream dos;
    private BufferedWriter bw;

    /**
     * Constructor.
     * @param logFile name of the log file in the external files directory
     * @param context the context
     */
    private Logger(String logFile, Context context) {
        try {
            // A failed filter is ignored and the file is then opened as it stands.
            filter(logFile, context);
        } catch (IOException ex) {
        }

        File file = new File(context.getExternalFilesDir(null), logFile);

        /** Input */
        try {
            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            br = new BufferedReader(new InputStreamReader(dis));
        } catch (Exception ex) {
        }

        /** Output */
        try {
            /** Append to log. */
            fos = new FileOutputStream(file, true);
            dos = new DataOutputStream(fos);
            bw = new BufferedWriter(new OutputStreamWriter(dos));
        } catch (Exception ex) {
        }
    }

    /**
     * Singleton call returning an instance.
     * @return singleton instance
     */
    static Logger getInstance(Context context) {
        if (instance == null) {
            // The first context passed in fixes the directory; later calls reuse the instance and
            // ignore their context.
            instance = new Logger("sotaspotter.log", context);
        }
        return instance;
    }
    /**
     * Closes all streams.
     */
    public void close(Context context) {
        if (br != null) { try { br.close(); } catch (IOException ignored) { } }
        if (dis != null) { try { dis.close(); } catch (IOException ignored) { } }
        if (fis != null) { try { fis.close(); } catch (IOException ignored) { } }

        // Flushing before closing pushes any buffered text into the file.
        if (bw != null) { try { bw.flush(); } catch (IOException ignored) { } }
        if (bw != null) { try { bw.close(); } catch (IOException ignored) { } }
        if (dos != null) { try { dos.close(); } catch (IOException ignored) { } }
        if (fos != null) { try { fos.close(); } catch (IOException ignored) { } }

        // Clearing the singleton lets getInstance build a fresh logger with new streams.
        instance = null;
    }

    /**
     * Filter the log file.
     * - Only entries from the last 168 hours.
     * @param logFile name of the log file in the external files directory
     * @param context the context
     * @throws IOException I/O error.
     */
    private void filter(String logFile, Context context) throws IOException {
        File srcFile = new File(context.getExternalFilesDir(null), logFile);
        File destFile = new File(context.getExternalFilesDir(null), "tmplog");
        // A missing log is created empty, so the first run copies nothing and still completes.
        if (!srcFile.exists()) {
            srcFile.createNewFile();
        }

        if (!srcFile.isFile())
            throw new IOException("can't copy directory: " + logFile);
        else if (!srcFile.canRead())
            throw new IOException("source file is unreadable: " + logFile);

        // If "tmplog" is a directory, the copy goes inside it under the log's own name.
        if (destFile.isDirectory())
            destFile = new File(destFile, srcFile.getName());

        srcFile.setReadable(true, false);
        destFile.setReadable(true, false);

        /** Streams. */
        FileInputStream fis = null;
        DataInputStream dis = null;
        BufferedReader br = null;

        FileOutputStream fos = null;
        DataOutputStream dos = null;
        BufferedWriter bw = null;

        final String DATE_TIME_FORMAT_STRING = "yyyy/MMM/dd HH:mm:ss";
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT_STRING, Locale.US);
        String line;
        Date logDate;
        long limit = 168;
        // Stays false if copying fails, so the original log is not replaced
        boolean success = false;

        try {
            fis = new FileInputStream(srcFile);
            dis = new DataInputStream(fis);
            br = new BufferedReader(new InputStreamReader(dis));

            fos = new FileOutputStream(destFile);
            dos = new DataOutputStream(fos);
            bw = new BufferedWriter(new OutputStreamWriter(dos));

            do {
                line = br.readLine();

                // A kept line must hold the 20-character timestamp plus at least the separator
                // that write adds, so shorter lines, blank ones included, are dropped, as are
                // lines whose prefix fails to parse.
                if (line != null && line.length() >= 21) {
                    try {
                        logDate = dateTimeFormat.parse(line.substring(0, 20));
                        // Age is counted in whole hours, truncated by integer division: an entry
                        // 168 hours 59 minutes old gives 168 and is kept, one 169 hours old is
                        // dropped.
                        long diff = ((new Date().getTime() - logDate.getTime()) / (60 * 60 * 1000));
                        if (diff <= limit) {
                            bw.write(line + "\n");
                        }
                    } catch (ParseException pex) {
                        pex.printStackTrace();
                    }
                }
            } while (line != null);

            // The original is deleted only after every line was read, and the copy is renamed over
            // it in the finally block after all streams are closed; if the delete fails, no rename
            // happens and the old log stays.
            success = srcFile.delete();
        }
        finally {
            if (br != null) { try { br.close(); } catch (IOException ignored) { } }
            if (dis != null) { try { dis.close(); } catch (IOException ignored) { } }
            if (fis != null) { try { fis.close(); } catch (IOException ignored) { } }

            if (bw != null) { try { bw.close(); } catch (IOException ignored) { } }
            if (dos != null) { try { dos.close(); } catch (IOException ignored) { } }
            if (fos != null) { try { fos.close(); } catch (IOException ignored) { } }

            // Throws when the old log is gone but the copy could not take its name; the
            // constructor catches this.
            if (success && !destFile.renameTo(srcFile)) {
                throw new IOException("Filter operation failed");
            }
        }
    }

    /**
     * Get current date in "yyyy/MMM/dd HH:mm:ss" format.
     * @return date time string
     */
    private String getDateTime() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss", Locale.US);
        return df.format(new Date());
    }

    /**
     * Write a line to the log file.
     * @param str line
     */
    synchronized void write(Context context, String str) {
        try {
            /** Only write if bw != null and no IOException. */
            if (bw != null) {
                bw.write(getDateTime());
                bw.write(": ");
                bw.write(str);
                bw.write("\n");
                bw.flush();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Display a toast message.
     * @param context the context
     * @param message The message text.
     */
    private void showToast(Context context, String message) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setText(message);
        toast.show();
    }
}
