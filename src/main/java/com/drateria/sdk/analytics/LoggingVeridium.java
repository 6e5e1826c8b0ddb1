/*
 * Writes log rows and binary data into files under the app's external cache directory, one
 * directory per device and one subdirectory per day and label. Construction deletes stale or
 * oversized log files and empty directories, then computes the current directory. Files are
 * created lazily by maybe_create_log_files on the first write and again after updateLogDir resets
 * them. log_string appends comma-separated rows to a .csv file, log_data appends Base64 blocks to
 * a .dat file plus a referencing row, and send is recorded as a row too; write failures are
 * dropped silently.
 */
package com.drateria.sdk.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class LoggingVeridium implements IAnalytics {
    /**
     * Null when the external cache directory is unavailable, which turns every write into a no-op.
     */
    private File log_dir;
    /**
     * Both file fields are set to null by updateLogDir so that the next write creates fresh files.
     */
    private File logFile;
    private File dataFile;
    private final static String log_root = "/Veridium/LOGDATA";
    /**
     * Files whose last change is more than this many whole days old are deleted at construction.
     */
    private final static int  day_log_limit = 5;
    /**
     * Files above 200,000,000 bytes are deleted at construction regardless of age.
     */
    private final static long max_log_size_bytes = 200000000;
    private final String LOG_TAG = LoggingVeridium.class.getSimpleName();
    private final String device_model;
    private final String android_id;
    /**
     * Part of the day directory name and both file names, and written into each file header.
     */
    private String log_label = "default";
    private final Context analyticsContext;


    @SuppressLint("HardwareIds")
    public LoggingVeridium(Context context) {
        this.analyticsContext = context;
        // Goes into the device directory name and the last column of every row, so logs from two
        // devices of the same model stay apart.
        this.android_id = Settings.Secure.getString(analyticsContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.device_model = deviceIDString();
        // Cleanup runs before updateLogDir and files are only created on first write, so it sees
        // only files left from earlier sessions.
        cleanLogs();
        updateLogDir();

    }
    private void cleanLogs(){
        try {
            File eCache = analyticsContext.getExternalCacheDir();
            if (eCache != null) {
                String dirString = eCache.getAbsolutePath();
                File logs_dir = new File(dirString + log_root);
                // Files are pruned first so that directories they leave empty can be removed by
                // the directory pass.
                removeLogsRecursive(logs_dir);
                deleteEmptyRecursive(logs_dir);
            }
        } catch (RuntimeException e){
            return;
        }
    }

    /**
     * Example: manufacturer "Make A" and model "Model (B)" give "MakeA_ModelB", which is used in
     * the directory name and the Model column.
     */
    private String deviceIDString(){
        String model = Build.MODEL
                .replaceAll(" ","")
                .replaceAll("[(]","")
                .replaceAll("[)]","");
        String make = Build.MANUFACTURER
                .replaceAll(" ","")
                .replaceAll("[(]","")
                .replaceAll("[)]","");
        return make +"_"+ model;
    }

    private String getDateAndTimeString(){
        Date currentTime = Calendar.getInstance().getTime();
        // Locale.UK keeps the date text the same whatever the device locale, so directory names
        // and row times stay comparable.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.UK);
       return sdf.format(currentTime);
    }

    private String getDateString(){
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        return sdf.format(currentTime);
    }

    private Long getTimeNow(){
        Calendar currentCal = Calendar.getInstance();
        Date currentTime = currentCal.getTime();
        return currentTime.getTime();
    }

    /**
     * Returns without creating anything when there is no directory or it cannot be made. When both
     * files are missing they share one hex timestamp prefix; each is only replaced when null or
     * deleted from disk.
     */
    private void maybe_create_log_files() {
        if(log_dir == null) return;
        if(!log_dir.exists()) {
            if(!log_dir.mkdirs()){
                return;
            }
        }
        String hex_time = getTimeNowHex();
        String header = "Veridium log file created "+getDateAndTimeString()+"\nlabel:"+log_label;
        if(logFile == null || !logFile.exists()) {
            logFile = new File(log_dir, hex_time + "_" + log_label + "_logfile" + ".csv");
            // Broadcasts a media-scanner request for the new file, sent before its header is
            // written.
            analyticsContext.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(logFile)));
            // A failed header write is ignored and the data file is still attempted; a log file
            // that was never created fails the exists check in writeStringToLog.
            try {
                Writer fw = new FileWriter(logFile, true);
                fw.write(header + "\n");
                fw.write("Time, Verbosity, Component, Tag, Message, Model, Unique ID\n");
                fw.close();
            } catch (IOException e) {
            }
        }
        if(dataFile == null || !dataFile.exists()) {
            dataFile = new File(log_dir, hex_time + "_" + log_label + "_datafile" + ".dat");
            analyticsContext.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(dataFile)));
            try {
                Writer fw = new FileWriter(dataFile, true);
                fw.write(header + "\n");
                fw.close();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Example path: external cache + /Veridium/LOGDATA/MakeA_ModelB_<id>/<yyyy-MM-dd>_default/.
     * The date is taken at this call, so logging keeps using the same day directory past midnight
     * until the label is set or the log is split.
     */
    private void updateLogDir(){
        String today = getDateString();
        String dir_now = log_root + "/" + device_model + "_" + android_id +
                "/" + today + "_" + log_label + "/";
        File eCache = analyticsContext.getExternalCacheDir();
        if(eCache != null) {
            String dirString = eCache.getAbsolutePath();
            log_dir = new File(dirString + dir_now);
        } else {
            log_dir = null;
        }
        logFile = null;
        dataFile = null;
    }


    /**
     * Opens, appends one line and closes on each call, so every row is written out before the
     * method returns, at the cost of a file open per row.
     */
    private void writeStringToLog(String message){
        maybe_create_log_files();
        if(logFile == null || !logFile.exists()) return;
        try {
            Writer fw = new FileWriter(logFile, true);
            fw.write(message + "\n");
            fw.close();
        } catch (IOException e) {
           return;
        }
    }

    /**
     * Current epoch milliseconds in lowercase hex, e.g. 1000 ms gives "3e8"; used as the file name
     * prefix and the data label.
     */
    private String getTimeNowHex(){
        Long currTime = getTimeNow();
        return Long.toHexString(currTime);
    }

    /**
     * Deletes a directory only when it is empty at listing time, so a parent emptied during this
     * pass stays. Example: for LOGDATA/a/b with b empty, b is removed but a remains until the next
     * construction.
     */
    void deleteEmptyRecursive(File file)
    {
        if(file.isDirectory()){
            File[] fList = file.listFiles();
            if(fList != null) {
                if(fList.length == 0){
                    String message = "removing empty log dir " + file.getName();
                    file.delete();
                }
                else for (File f : fList) deleteEmptyRecursive(f);
            }
        }
    }

    @Override
    public void send(String cat, String act, String lab) {
        log_string("ANALYTICS", cat, act, lab);
    }

    @Override
    public void provide_credentials(String secret, String token) {
        //not used in this implementation
    }

    @Override
    public void log_data(byte[] data, String level, String component, String tag, String message) {
        maybe_create_log_files();
        // Nothing is written, not even the CSV row, unless the data file exists.
        if(dataFile == null || !dataFile.exists()) return;
        String hex_time = getTimeNowHex();
        // The same label goes into the CSV row and the data file's message line, so a row can be
        // matched to its block; commas become semicolons so the label cannot add CSV columns.
        String hex_label = hex_time + "_" + message.replaceAll(",", ";");
        //other saves should reference this label
        log_string(level,component,tag,hex_label);
        try {
            Writer fw = new FileWriter(dataFile, true);
            fw.write("message:{" + hex_label + "}\n");
            // NO_WRAP keeps the whole encoded block on one line between the braces.
            String encStr = Base64.encodeToString(data, Base64.NO_WRAP);
            fw.write("block:{"+encStr+"}\n");
            fw.close();
        } catch (IOException e) {
            return;
        }
    }

    @Override
    public void log_string(String level, String component, String tag, String message) {
        // Commas in tag and message become semicolons so each row keeps the seven columns of the
        // header, e.g. message "a,b" is stored as "a;b".
        tag = tag.replaceAll(",", ";");
        message = message.replaceAll(",", ";");
        String fullLog = getDateAndTimeString() + "," + level + "," + component + "," + tag + "," + message + "," + device_model + "," + android_id;
        writeStringToLog(fullLog);
    }

    //removes log files older than day_log_limit days or larger than max_log_size_bytes
    public void removeLogsRecursive(File dir) {
        if(!dir.exists()) return;
        File[] fList = dir.listFiles();
        if(fList == null) return;
        for (File f : fList) {
            // Directories are descended but never deleted here; deleteEmptyRecursive removes them
            // afterwards.
            if (f.isDirectory()) removeLogsRecursive(f);
            else{
                // Only .dat and .csv files are candidates; other files in the tree are left in
                // place.
                if(!(f.getName().endsWith(".dat") || f.getName().endsWith(".csv")))
                    continue;
                Date lastmodified = new Date(f.lastModified());
                long diff = getTimeNow() - lastmodified.getTime();
                // toDays truncates, so a file 5 days and 23 hours old counts as 5 and is kept;
                // only 6 or more whole days exceed the limit of 5.
                long diff_days = TimeUnit.MILLISECONDS.toDays(diff);
                if(diff_days > day_log_limit || f.length() > max_log_size_bytes) {
                    String message = "removing log file " + f.getName();
                    f.delete();
                }
            }
        }
    }

    @Override
    public void set_log_label(String log_label) {
        // Directory and file names both change, so the next write starts new files under a
        // directory for today and this label.
        this.log_label = log_label;
        updateLogDir();
    }

    @Override
    public void split_log() {
        // With the same label and day the directory stays the same, but the next write creates new
        // files with a new hex prefix.
        updateLogDir();
    }
}
