/*
 * Records analytics events as rows in a CSV log and as raw data files inside a timestamped dump
 * folder on external storage, then uploads that tree over SFTP. Each log call appends one row to
 * the current CSV, and log_data also writes a data file beside it. Changing the label or splitting
 * the log resets the shared first-row flag, so the next row opens a new CSV. split_log gathers
 * every file under the DATA folder and, when Wi-Fi is connected, uploads them on a background task
 * that deletes each sent file and then creates a fresh dump folder.
 */
package com.drateria.sdk.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * AnalyticsLibraryDataDumpInternalUse implements the Analytics' Interface.
 * It writes log entries and data files to a dump directory on external storage
 * and uploads them to a server over SFTP.
 * @warning This library should be used for internal use only!
 * */
public class AnalyticsLibraryDataDumpInternalUse implements IAnalytics {

    /**
     * Names the shared folder below which every device's dumps live; its text is used as a regular
     * expression to split paths, both to find the local root and to build remote paths.
     */
    private static final String top_folder = "DATA";
    private boolean isAnalyticsOn = true;
    private File logFile;
    private Context analyticsContext;
    private File dataDumpDir;
    private String LOG_TAG = AnalyticsLibraryDataDumpInternalUse.class.getSimpleName();
    /**
     * True when the next row must open a new CSV with a header; set_log_label and split_log set
     * it, and saveStringToLogFile clears it.
     */
    private boolean isFirstTimeWithLabel = true;
    private boolean isFirstTimeGettingServerCredentials = true;
    private String HOST_ADDRESS;
    private String HOST_PASSWORD;
    /**
     * Forms the first part of each dump folder name, so files made under different labels land in
     * separate folders.
     */
    private String dumpDirLabel = "default";

    public AnalyticsLibraryDataDumpInternalUse(Context context){
        analyticsContext = context;
        updateDataDumpDirectory();
    }

    /**
     * Strips spaces and round brackets from manufacturer and model and joins them with an
     * underscore; for example "Foo Bar" and "Z (1)" give "FooBar_Z1", which is safe to use as a
     * folder name.
     */
    private String deviceIDString() {
        String MANUF = Build.MANUFACTURER;
        MANUF = MANUF.replaceAll(" ", "");
        MANUF = MANUF.replaceAll("[(]", "");
        MANUF = MANUF.replaceAll("[)]", "");

        String MODEL = Build.MODEL;
        MODEL = MODEL.replaceAll(" ", "");
        MODEL = MODEL.replaceAll("[(]", "");
        MODEL = MODEL.replaceAll("[)]", "");

        return MANUF + "_" + MODEL;
    }

    private void saveStringToLogFile(String logData){
        // The header is written only into a new file, so the columns stay in the same order as the
        // rows built by log_string and log_data.
        if (isFirstTimeWithLabel) {
            logFile = new File(dataDumpDir, "logfile_" + System.currentTimeMillis() + ".csv");
            isFirstTimeWithLabel = false;
            logData = "Verbosity, Tag, Message, Linked File, Time, Model, UniqueID\n" + logData;
        }
        try {
            // Opens in append mode and closes after each row, so rows written before a failure
            // stay on disk; an IOException loses only that row.
            FileWriter fw = new FileWriter(logFile, true);
            String newlineString = Build.MODEL;
            newlineString = newlineString.replaceAll(" ", "");
            newlineString = newlineString.replaceAll("[(]", "");
            newlineString = newlineString.replaceAll("[)]", "");
            String unique = Settings.Secure.getString(analyticsContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Each row gains two columns here, the cleaned model and the Android ID, making the
            // five caller fields plus these two match the seven header columns.
            fw.write(logData + ", " + newlineString + ", " + unique + '\n');
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses up to the top parent first, then makes each directory on the way back down; each
     * level catches its own error, so an existing directory does not stop the deeper mkdir calls.
     */
    private void sftpCreateAllSubDirectories(ChannelSftp sftp, String path){
        try {
            String parentDirectory = new File(path).getParent();
            if (parentDirectory != null){
                sftpCreateAllSubDirectories(sftp, parentDirectory);
            }
            sftp.mkdir(path);
        }catch (Exception e){
            System.out.println("Directory already exists! No problem, carry on regardless!");
        }
    }


    private class SFTPConnection extends AsyncTask<List<File>, Void, Void>{
        @Override
        protected Void doInBackground(List<File>... lists) {
            boolean isConnected = false;
            List<File> listOfFilesToSend = lists[0];
            JSch jSch;
            Session session = null;

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            String printTag = "is" + isConnected;
            if (HOST_ADDRESS != null && HOST_PASSWORD != null) {

                try {
                    jSch = new JSch();
                    session = jSch.getSession("datauser", HOST_ADDRESS, 22212);
                    session.setPassword(HOST_PASSWORD);
                    session.setConfig(config);
                    session.connect();
                    isConnected = session.isConnected();
                    printTag = "is" + isConnected;
                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    ChannelSftp channelSftp = (ChannelSftp) channel;

                    // iterate backwards through the files
                    for (int i = listOfFilesToSend.size() - 1; i >= 0; i--) {
                        File fileToSend = listOfFilesToSend.get(i);
                        // Files that were deleted since the list was built are skipped.
                        if (!fileToSend.isDirectory() && fileToSend.exists()) {
                            String dataOfFileToSend = fileToSend.toString();
                            String[] splitRemote = dataOfFileToSend.split(top_folder);
                            // Keeps the part of the local path after the last match of top_folder,
                            // so the remote tree mirrors the local one below DATA; for
                            // ".../DATA/FooBar_Z1_id/default_x/123_tag" the remote folder ends in
                            // "/FooBar_Z1_id/default_x".
                            String lastPath = splitRemote[splitRemote.length-1];
                            String fullPath = "www/VFACEDATADUMP_MK2_26_11_18/" + lastPath.substring(0, lastPath.lastIndexOf("/"));
                            sftpCreateAllSubDirectories(channelSftp, fullPath);
                            channelSftp.put(dataOfFileToSend, fullPath + "/" + dataOfFileToSend.substring(dataOfFileToSend.lastIndexOf("/")+1));
                            // Each file is removed only after its put has returned, so if a put
                            // fails, that file and the files not yet reached stay for a later
                            // split_log.
                            fileToSend.delete();
                        }
                    }
                } catch (JSchException e) {
                    e.printStackTrace();
                    printTag = "is" + isConnected;
                } catch (SftpException e){
                    e.printStackTrace();
                    printTag = "is" + isConnected;
                } finally {
                    if (session != null) {
                        session.disconnect();
                    }
                }
            }
            updateDataDumpDirectory();
            return null;
        }
    }

    /**
     * Builds root/SdkAnalytics/DATA/<device>_<androidId>/<label>_<dd_MM_yyyy>_<hh-mm-ss-SSS>/; the
     * time down to milliseconds gives each call its own folder.
     */
    private void updateDataDumpDirectory(){
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh-mm-ss-SSS");
        String currentDate = dateFormat.format(date);
        String currentTime = timeFormat.format(date);
        String uniqueID = Settings.Secure.getString(analyticsContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        String folderDir = "/SdkAnalytics/DATA/" + deviceIDString() + "_" + uniqueID + "/";
        folderDir += this.dumpDirLabel + "_" + currentDate + "_" + currentTime + "/";

        File root = Environment.getExternalStorageDirectory();
        dataDumpDir = new File(root.getAbsolutePath() + folderDir);
        dataDumpDir.mkdirs();
    }

    /**
     * Walks the tree depth first and returns plain files only; a path that listFiles cannot read
     * yields an empty list instead of null.
     */
    List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }

    @Override
    public void send(String cat, String act, String lab) {

    }

    @Override
    public void log_string(String level, String component, String tag, String message) {
        // Commas are removed from tag and message because the log is comma-separated, and a stray
        // comma would shift every later column.
        String tagNoCommas = tag.replaceAll(",", "");
        String messageNoCommas = message.replaceAll(",", "");

        // The empty field between the two separators fills the Linked File column, since plain log
        // entries have no data file.
        String logString = level + ", " + tagNoCommas + ", " + messageNoCommas + ", " + ", " + System.currentTimeMillis();
        saveStringToLogFile(logString);
    }

    @Override
    public void provide_credentials(String address, String password) {
        HOST_ADDRESS = address;
        HOST_PASSWORD = password;
        if (isFirstTimeGettingServerCredentials) {
            isFirstTimeGettingServerCredentials = false;
        }
    }

    @Override
    public void log_data(byte[] analyticsData, String level, String component, String tag, String message) {
        // When this flag is false, neither the data file nor its log row is written.
        if (isAnalyticsOn) {
            // filename = timestamp + name
            File logToFile = new File(dataDumpDir, System.currentTimeMillis() + "_" + tag);
            FileOutputStream out;
            String tagNoCommas = tag.replaceAll(",", "");
            String messageNoCommas = message.replaceAll(",", "");
            String logToFileNoCommas = logToFile.toString().replaceAll(",", "");
            String logString = level + ", " + tagNoCommas + ", " + messageNoCommas + ", " + logToFileNoCommas + ", " + System.currentTimeMillis();

            // The row is written before the data file, so the log can name a file whose write then
            // fails; write errors are caught and not passed on.
            saveStringToLogFile(logString);

            try {
                out = new FileOutputStream(logToFile);
                out.write(analyticsData);
                out.close();
            } catch (FileNotFoundException fnfe) {
                String errorMessage = "File not found " + fnfe;
            } catch (IOException ioe) {
                String errorMessage = "Exception while writing file " + ioe;
            }
        }
    }

    @Override
    public void split_log() {
        // Cuts the dump path at the first match of top_folder, so the upload covers every device
        // and label folder under DATA, not only the current one.
        File rootFile = new File(dataDumpDir.toString().split(top_folder)[0] + top_folder);
        List<File> listOfFiles;
        listOfFiles = getListFiles(rootFile);
        isFirstTimeWithLabel = true;

        if (listOfFiles != null) {
            ConnectivityManager manager = (ConnectivityManager) analyticsContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Uploads only over a connected Wi-Fi link; otherwise files stay on disk for a later
            // call.
            if(wifi.isConnected()) {
                List<File>[] listerOfAListOfFilesToSend = (List<File>[]) new List[1];
                listerOfAListOfFilesToSend[0] = listOfFiles;
                new SFTPConnection().execute(listerOfAListOfFilesToSend);
            }
        }
    }

    @Override
    public void set_log_label(String label) {
        dumpDirLabel = label;
        isFirstTimeWithLabel = true;
        updateDataDumpDirectory();
    }
}
