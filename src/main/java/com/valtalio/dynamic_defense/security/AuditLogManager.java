/*
 * Appends audit entries to a numbered series of text files in the app's files directory. It starts
 * the next file once the current one reaches a size limit, and when the file count runs out it
 * either wraps back to the first file or stops. One shared instance holds the file index, limits
 * and rollover mode, mirrored in the default shared preferences so they survive restarts. Each
 * writeEntry checks rotation before appending. Both export methods drain the files, then restart
 * at file 1 with logging enabled, and a separate list keeps the five latest history lines.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

public class AuditLogManager {
    /**
     * Created by the first getInstance call and cleared only by reset.
     */
    private static AuditLogManager instance;
    public static String auditLogPrefix = "audit_log-";
    private final String logTag = AuditLogManager.class.getSimpleName();
    private Context context;
    private SharedPreferences prefs;
    private int maxLogs;
    /**
     * One-based number of the file being written, stored as AUDIT_COUNT. Rotation sets it back to
     * 1 or to maxLogs once it passes maxLogs.
     */
    private int logIndex;
    /**
     * Per-file limit in kilobytes, multiplied by bufferSize for the byte comparison in
     * rotateIfNeeded.
     */
    private int maxSizeKb;
    private String rolloverBehaviour;
    /**
     * Oldest line at the head, because add appends and remove takes from the front.
     */
    private LinkedList history;
   
    private final int bufferSize = 1024;
    /**
     * While true, writeEntry writes nothing but still returns true. It is set from AUDIT_ENABLED
     * here and by stop mode, and resetCounters clears it.
     */
    private boolean disabled = false;

    //flag for rollover
    private boolean rollingOver = false;

    private AuditLogManager(Context context){
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        //set logging status based on global prefs
        boolean loggingEnabled = this.prefs.getBoolean("AUDIT_ENABLED", true);
        //invert logging status for disabled member
        this.disabled = !loggingEnabled;
        // Only the false call reads storage; it must run before addToHistory, which needs the list
        // to exist.
        this.loadHistory(true);
        this.loadHistory(false);
        this.loadSettings();
    }
    /**
     * Only the context of the first call is kept; later calls get the same instance until reset
     * clears it.
     */
    public static AuditLogManager getInstance(Context context){
        if (instance == null)
            instance = new AuditLogManager(context);
        return instance;
    }
    public static void reset(){
        instance = null;
    }


    /**
     * Reads attest-history line by line into a fresh list and then deletes the file, so the
     * history lives only in memory until addToHistory writes it again. A read error keeps the
     * lines read so far. With remote true nothing happens.
     */
    private synchronized void loadHistory(boolean remote){

        FileReader r = null;
        BufferedReader read = null;

        String path = context.getFilesDir().toString();

        if(!remote) {
            history = new LinkedList();

            File old = new File(path + "/attest-history");
            if (old.exists()) {
                try {
                    r = new FileReader(old);
                    read = new BufferedReader(r);
                    String line;
                    while ((line = read.readLine()) != null) {
                        history.add(line);
                    }
                    r.close();
                    read.close();
                    if (!old.delete())
                        Log.e(logTag, "Error deleting old history");
                } catch (IOException e2) {
                    Log.e(logTag, "populateHistory: " + e2);
                } finally {
                    try {
                        if (r != null)
                            r.close();
                    } catch (IOException e) {
                        Log.e(logTag, "populateHistory has leaked");
                    }
                    try {
                        if (read != null)
                            read.close();
                    } catch (IOException e) {
                        Log.e(logTag, "populateHistory has leaked");
                    }
                }
            }
        }
    }
    /**
     * Writes the whole list to a cache file first and only then deletes attest-history and renames
     * the cache file into its place.
     */
    private synchronized void saveHistory(boolean remote){
        PrintWriter writer = null;
        String path = context.getFilesDir().toString();

        if(!remote) {
            String file = path + "/attest-history";
            File temp = null;
            try {
                temp = new File(context.getCacheDir(), "history");
                writer = new PrintWriter(temp);
                for (Object line : this.history) {
                    writer.println((String)line);
                    writer.flush();
                }
            } catch (IOException e) {
                Log.e(logTag, "saveHistory: " + e);
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                } catch (Exception e) {
                    Log.v(logTag, "saveHistory has leaked");
                }
            }

            File old = new File(file);
            if (old.exists() && !old.delete()) {
                Log.e(logTag, "Delete old history file failed");
            }
            if (!temp.renameTo(old))
                Log.e(logTag, "Renaming history file failed");
        }
    }

    private File currentLogFile(){
        String path = context.getFilesDir() + "/";
        String fileName = path + auditLogPrefix + String.valueOf(logIndex) + ".txt";
        return new File(fileName);
    }

    /**
     * Opens the current file for appending and returns null if that fails. When newLog is set
     * while rollingOver is true, the file is deleted first, so a reused slot starts empty and
     * loses the previous cycle's entries.
     */
    private synchronized BufferedWriter openWriter(boolean newLog) {
        BufferedWriter ret = null;

        File curLog = this.currentLogFile();
        if (!curLog.getParentFile().exists()) {
            if(!curLog.getParentFile().mkdirs())
                Log.e(logTag, "Error creating audit logs");
        }
        if (newLog && rollingOver) {
            Log.d(logTag, "Deleting old log for rollover");
            if(!curLog.delete())
                Log.e(logTag, "Error deleting old audit log");
        }
        try {
            ret = new BufferedWriter(new FileWriter(curLog, true));
        } catch (IOException e) {
            Log.e(logTag, "Exception opening audit log: " + e);
        }
        return ret;
    }

    /**
     * Example with maxLogs 10: at index 10 the increment gives 11. In roll mode the index wraps to
     * 1 and rollingOver is set, so openWriter(true) empties audit_log-1.txt. In stop mode logging
     * is disabled and the index stays at 10.
     */
    private synchronized void rotateIfNeeded(){
        if (this.disabled){
            return;
        }
        long curLogSize = this.currentLogFile().length();
        SharedPreferences.Editor editor = this.prefs.edit();
        // With the default 512 the threshold is 524288 bytes. A file that does not exist has
        // length 0 and never triggers rotation.
        if (curLogSize >= (maxSizeKb * bufferSize)){
            Log.i(logTag, "Log size reached - creating new log");
            if (++logIndex > maxLogs) {
                // Matched exactly, whereas exportLogs ignores case.
                if (rolloverBehaviour.equals("roll")) {
                    Log.i(logTag, "Log file limited reached - rollover logs");
                    logIndex = 1;
                    rollingOver = true;
                } else {
                    Log.i(logTag, "Log file limit reached - stop logging");
                    this.disable();
                    rollingOver = false;
                    logIndex = maxLogs;
                }
            }
            editor.putInt("AUDIT_COUNT", logIndex);
            editor.apply();
            if (!this.disabled){
                this.openWriter(true);
            }
        }
    }

    /**
     * Restarts at file 1, clears the rollover flag and re-enables logging, even after stop mode
     * disabled it.
     */
    private synchronized void resetCounters(){
        SharedPreferences.Editor editor = this.prefs.edit();
        logIndex = 1;
        rollingOver = false;
        editor.putInt("AUDIT_COUNT", logIndex);
        editor.apply();
        this.disabled = false;
    }
    private synchronized void disable(){
        this.disabled = true;
    }

    /**
     * Defaults apply to absent keys: index 1, 512 KB, 10 files and stop mode. saveSettings then
     * stores the limits so those defaults become persisted.
     */
    private void loadSettings(){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        logIndex = prefs.getInt("AUDIT_COUNT", 1);
        maxSizeKb = prefs.getInt("AUDIT_SIZE", 512);
        maxLogs = prefs.getInt("AUDIT_LIMIT", 10);
        rolloverBehaviour = prefs.getString("AUDOT_BEHAV", "stop");
        saveSettings();
    }
    private void saveSettings(){
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("AUDIT_SIZE", maxSizeKb);
        editor.putInt("AUDIT_LIMIT", maxLogs);
        editor.putString("AUDOT_BEHAV", rolloverBehaviour);
        editor.apply();

    }

    /**
     * Rotation runs first. A write that finds the last file full in stop mode therefore disables
     * logging and drops this entry, yet returns true. Otherwise it returns true only when the
     * entry and a line break were flushed.
     */
    public synchronized boolean writeEntry(String entry){
        this.rotateIfNeeded();
        BufferedWriter writer = null;
        boolean ret = false;
        if (this.disabled){
            return true;
        }
        try{
            writer = this.openWriter(false);
            if (writer != null){
                writer.write(entry);
                writer.newLine();
                writer.flush();
                writer.close();
                ret = true;
            }

        }
        catch (IOException e){
            Log.e(this.logTag, "Exception writing to audit log: ", e);
        }
        catch (Exception e){
            Log.e(this.logTag, "Exception writing to log file");
        }
        finally{
            if (writer != null){
                try{
                    writer.close();
                }
                catch (IOException e){
                    Log.e(this.logTag, "LogManager has leaked");
                }
            }
        }
        return ret;
    }

    /**
     * Hands out the list itself, so callers see later additions and removals.
     */
    public LinkedList getHistory() {
        return this.history;
    }

    public int getMaxSize(){return maxSizeKb;}
    public void setMaxSize(int size){ maxSizeKb = size; saveSettings();}
    public int getMaxLogs(){return maxLogs;}
    /**
     * Lowering this below the current index makes the next rotation treat the limit as passed. For
     * example, index 8 with limit 5 becomes 9, which is over 5.
     */
    public void setMaxLogs(int count){maxLogs = count; saveSettings();}
    public String getRolloverBehaviour(){return rolloverBehaviour;}


    //history
    public void addToHistory(String info) {
        // With five entries stored, the oldest is dropped before adding, so at most five remain.
        // The file is rewritten on every call.
        if (history.size() >= 5) {
            history.remove();
        }
        history.add(info);
        saveHistory(false);
    }

    public void setRolloverBehaviour(String attestBehaviour) {
        rolloverBehaviour = attestBehaviour;
        saveSettings();
    }

    /**
     * Copies audit_log-1.txt onward to numbered files under Valtalio on external storage, deleting
     * each source after its copy. It returns false without resetting counters when the first file
     * is missing or empty. Otherwise counters are reset, and the result is true only if no
     * IOException occurred.
     */
    public synchronized boolean exportLogs(){
        int i = 1;
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean ret = false;
        try{
        //after a rollover every log slot is in use
        if (rolloverBehaviour.equalsIgnoreCase("roll") && rollingOver){
            logIndex = maxLogs;
        }

        while (i <= logIndex) {
            String file = context.getFilesDir() + "/" + auditLogPrefix + i + ".txt";
            File curLog = new File(file);
            // A missing or empty slot ends the export, which fails only at the first slot
            if (!curLog.exists()) {
                if (i == 1) return ret;
                break;
            }
            if (curLog.length() < 1){
                if (i == 1) return ret;
                break;
            }

            //copy log file to external storage
            String export = Environment.getExternalStorageDirectory().toString() + "/Valtalio/AuditLog-" + i + ".txt";
            // A file with the same number from an earlier export is overwritten, because
            // FileOutputStream truncates.
            File exportLog = new File(export);
            if (!exportLog.getParentFile().exists()) {
                if(!exportLog.getParentFile().mkdirs())
                    Log.e(logTag, "Error creating log file for export");
            }
            in = new FileInputStream(curLog);
            out = new FileOutputStream(export);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = (in.read(buffer))) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();

            in.close();
            out.close();

            // This is reached only after a full copy, so a copy that throws leaves its source in
            // place.
            if(!curLog.delete()){
                Log.e(logTag, "Error deleteing old log for export");
            }
            i++;
        }
            ret = true;
        } catch (IOException e) {
            Log.e(logTag, "exportAuditLogs: " + e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                Log.e(logTag, "exportAuditLogs has leaked");
            }
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                Log.e(logTag, "exportAuditLogs has leaked");
            }

        }
        this.resetCounters();
        return ret;
    }

    /**
     * Merges files 1 to logIndex into Old/Audit_Logs.txt, replacing its earlier contents, and
     * deletes each source. A missing file ends the method before anything is written or reset. A
     * read error stops the merge, but the text gathered so far is still written and counters are
     * reset.
     */
    public synchronized void exportHistory() {
        StringBuilder remoteHistory = new StringBuilder();
        FileReader r = null;
        BufferedReader read = null;

        //first read audit logs into a single string buffer
        int i = 1;
        while (i <= logIndex) {
            String path = context.getFilesDir() + "/" + auditLogPrefix;
            String fileName = path + i + ".txt";
            File curLog = new File(fileName);
            if (!curLog.exists()) {
                Log.e(logTag, "Error: Log File Not Found");
                return;
            }
            try {
                r = new FileReader(curLog);
                read = new BufferedReader(r);
                String line;
                while ((line = read.readLine()) != null) {
                    remoteHistory.append(line);
                    // Puts back the line break that readLine strips, so the merged text keeps one
                    // entry per line.
                    remoteHistory.append("\n");
                }
                r.close();
                read.close();

                //delete file
                if(!curLog.delete()){
                    Log.e(logTag, "Error deleting old log for audit export");
                }
                i++;
            } catch (IOException e) {
                Log.e(logTag, "exportAuditLog (read): " + e);
                break;
            } finally {
                try {
                    if (r != null)
                        r.close();
                } catch (IOException e) {
                    Log.e(logTag, "exportAuditLog has leaked");
                }
                try {
                    if (read != null)
                        read.close();
                } catch (IOException e) {
                    Log.e(logTag, "exportAuditLog has leaked");
                }
            }
        }


        String path = context.getFilesDir().toString() + "/Old/" + "Audit_Logs.txt";
        File file = new File(path);

        if (!file.getParentFile().exists()) {
            if(!file.getParentFile().mkdirs())
                Log.e(logTag, "Error creating directory for remote audit export");
        }
        BufferedWriter write = null;
        try {
            //write audit log file
            FileWriter out = new FileWriter(file);
            write = new BufferedWriter(out);
            write.write(remoteHistory.toString());

        } catch (IOException e) {
            Log.e(logTag, "exportAuditLog (write): " + e);
        } finally {
            try {
                if (write != null)
                    write.close();
            } catch (IOException e) {
                Log.e(logTag, "exportAuditLog has leaked");
            }
        }
        this.resetCounters();
    }
}
