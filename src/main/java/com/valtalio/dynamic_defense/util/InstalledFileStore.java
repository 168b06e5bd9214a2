/*
 * Tracks installed files in two lists, one for the device and one for the container, each kept as
 * a JSON array under the key list in its own private SharedPreferences file. The constructor loads
 * both lists, and every mutating method edits one list in memory and then rewrites that whole
 * list. File names carry their SHA-256 digest as a trailing dot-separated part, which getExtension
 * and stripExtension split apart. reconcileFiles compares an incoming group against the stored one
 * and fills caller lists with records to add, update and remove; the store itself changes only
 * through the add, update and remove methods.
 */
package com.valtalio.dynamic_defense.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InstalledFileStore {

    /**
     * The two lists keep device and container records apart; the boolean container argument on
     * each method picks which list is used.
     */
    private List<InstalledFile> deviceFiles;
    private List<InstalledFile> containerFiles;
    private Context context;
    private static final String logTag = InstalledFileStore.class.getSimpleName();

    /**
     * Each new instance rereads both lists from preferences, so a store created earlier does not
     * see records saved through another instance.
     */
    public InstalledFileStore(Context context) {

        this.context = context;

        // Device side
        SharedPreferences prefs = context.getSharedPreferences("device_installed_files", Activity.MODE_PRIVATE);
        String json = prefs.getString("list", null);
        if(json == null) {
            deviceFiles = new ArrayList<>();
        } else {
            Gson g = new GsonBuilder().create();
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow
            // add and remove.
            deviceFiles = new ArrayList<>(Arrays.asList(g.fromJson(json, InstalledFile[].class)));
        }

        // Container side
        prefs = context.getSharedPreferences("container_installed_files", Activity.MODE_PRIVATE);
        json = prefs.getString("list", null);
        if(json == null) {
            containerFiles = new ArrayList<>();
        } else {
            Gson g = new GsonBuilder().create();
            containerFiles = new ArrayList<>(Arrays.asList(g.fromJson(json, InstalledFile[].class)));
        }
    }

    /**
     * Drops the last dot and everything after it unless the name ends in .apk, in which case the
     * name is returned whole; null or "" gives null. For example "x.apk.[1, 2]" gives "x.apk", and
     * "x.apk" stays "x.apk".
     */
    public static String stripExtension(String path) {
        if(path == null || path.length() == 0) {
            path = null;
        } else if(!path.toLowerCase().endsWith(".apk")) {
            path = path.substring(0, path.lastIndexOf('.'));
        }
        return path;
    }

    /**
     * Serializes the chosen list and saves it with apply; the other list keeps its stored value.
     */
    private void saveLists(boolean container) {
        Gson g = new GsonBuilder().create();
        if(container) {
            String json = g.toJson(containerFiles);

            SharedPreferences prefs = context.getSharedPreferences("container_installed_files", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("list", json);
            editor.apply();
        } else {
            String json = g.toJson(deviceFiles);

            SharedPreferences prefs = context.getSharedPreferences("device_installed_files", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("list", json);
            editor.apply();
        }
    }

    /**
     * Splits filename into the hash after its last dot and the name before it, then loads a new
     * store and looks for a record with that name and group. Returns true when no such record
     * exists or when its stored hash differs.
     */
    public static boolean isFileChanged(Context context, String filename, String group, boolean container) {
        String hash = getExtension(filename);
        String noExtension = stripExtension(filename);
        InstalledFileStore fileStore = new InstalledFileStore(context);
        InstalledFile file = fileStore.findFile(noExtension, group, container);
        return file == null || !file.hash.equals(hash);
    }

    /**
     * Returns the text after the last dot, "" for names ending in .apk, and null for null or empty
     * input; for example "x.apk.[1, 2]" gives "[1, 2]".
     */
    public static String getExtension(String filename) {
        String extension = null;
        if(filename == null || filename.length() == 0) {
            Log.e(logTag, "Invalid filename");
        } else if(filename.toLowerCase().endsWith(".apk")) {

            // Only APK does not have hash extension.  These files should have the hash extension.
            extension = "";
        } else {
            extension = filename.substring(filename.lastIndexOf('.') + 1);
        }
        return extension;
    }

    /**
     * Reads AppGlobals.valtalioDirectory + "applications/" + filename. It returns the name, a dot, and
     * Arrays.toString of the SHA-256 digest, e.g. "x.apk.[12, -5, ...]", with bytes shown as
     * signed decimals. That text has no dots, so getExtension returns it whole. Returns null if
     * hashing or reading fails.
     */
    public static String appendHashToFilename(String filename) {
        String hash = null;
        String fileLocation = AppGlobals.valtalioDirectory + "applications/" + filename;
        FileInputStream fin = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            fin = new FileInputStream(new File(fileLocation));

            // Feeds the digest in 1 KB chunks and passes only the bytes actually read on each
            // pass.
            byte data[] = new byte[1024];

            int read = 0;
            while((read = fin.read(data)) != -1){
                md.update(data, 0, read);
            }
            byte[] mdbytes = md.digest();

            hash = filename + "." + Arrays.toString(mdbytes);
        } catch(NoSuchAlgorithmException | IOException e) {
            Log.e(logTag, "Could not calculate hash: " + e);
        } finally {
            // Closes the stream on every path, including when hashing fails after the stream was
            // opened.
            if(fin != null) {
                try {
                    fin.close();
                } catch(IOException e) {
                    Log.e(logTag, "appendHashToFilename has leaked");
                }
            }
        }

        return hash;
    }

    /**
     * Returns the chosen side's records whose group equals group, in stored order, as a new list
     * that the caller may change without touching the store.
     */
    public List findFiles(String group, boolean container) {
        List files = new ArrayList<>();
        if(container) {
            for(InstalledFile file : containerFiles) {
                if(file.group.equals(group)) {
                    files.add(file);
                }
            }
        } else {
            for(InstalledFile file : deviceFiles) {
                if(file.group.equals(group)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Appends without checking for an existing record, unlike addFile, then saves that side.
     */
    public void addFileRecord(InstalledFile file, boolean container) {
        if(container) {
            containerFiles.add(file);
        } else {
            deviceFiles.add(file);
        }
        saveLists(container);
    }

    /**
     * Does nothing when a record with the same path and group exists, whatever its hash. With an
     * empty hash, the file under applications/ is hashed and the record stores the hashed name as
     * path and the digest text as hash; with a given hash, path and hash are stored as passed.
     */
    public void addFile(String path, String group, String hash, String info, boolean container) {
        if(hasFile(path, group, container)) {
            // Already exists.
        } else {
            if(hash.equals("")) {

                // Append the SHA256 hash to the path so we know if the file is already there and has the same hash
                String newPath = appendHashToFilename(path);
                // A file that cannot be read or hashed is not recorded.
                if(newPath == null) {
                    return;
                }

                hash = getExtension(newPath);

                path = newPath;
            }
            InstalledFile file = new InstalledFile(path, group, hash, info);
            if(container) {
                containerFiles.add(file);
            } else {
                deviceFiles.add(file);
            }
            saveLists(container);
        }
    }

    /**
     * Compares the incoming files for one group with the stored records on that side and fills the
     * caller's lists. newList gets incoming records with no counterpart, updateList maps each
     * incoming record to the stored one it replaces, and removeList gets the stored records left
     * unmatched; nothing is saved here. For example, with stored a#1, b#1 and incoming a#1, b#2
     * with info, c#3: a pairs off, b#2 maps to b#1, c#3 is new and nothing is removed.
     */
    public void reconcileFiles(List files, String group, boolean container, List newList, Map updateList, List removeList) {
        // This will look at a list of files supplied to it and determine what needs added, removed or updated and return those lists
        List fromSet = new ArrayList<>();
        List toSet = new ArrayList<>(files);

        // Pull out relevant files into fromSet:
        if(container) {
            for(InstalledFile file : containerFiles) {
                if(file.group.equals(group)) {
                    fromSet.add(file);
                }
            }
        } else {
            for(InstalledFile file : deviceFiles) {
                if(file.group.equals(group)) {
                    fromSet.add(file);
                }
            }
        }

        // Remove the ones that match in both sets:
        for(InstalledFile file : (InstalledFile[]) toSet.toArray(new InstalledFile[toSet.size()])) {
            boolean match = false;
            for(InstalledFile fromFile : (List<InstalledFile>) fromSet) {
                if(file.equals(fromFile)) {
                    fromSet.remove(fromFile);
                    match = true;
                    break;
                }
            }

            if(match) {
                toSet.remove(file);
            }
        }

        // For the remaining ones that carry info, look for a matching stored file to update
        for(InstalledFile file : (InstalledFile[]) toSet.toArray(new InstalledFile[toSet.size()])) {
            // Only incoming records with non-empty info can become updates; an unmatched record
            // without info goes to newList and its stored namesake to removeList, so b#2 without
            // info would be new and b#1 removed.
            if(file.info != null && file.info.length() > 0) {
                boolean match = false;
                for(InstalledFile fromFile : (List<InstalledFile>) fromSet) {
                    // Equal records were paired above, so a stored record with the same path
                    // left here differs in its hash.
                    if(file.path.equals(fromFile.path)) {
                        updateList.put(file, fromFile);
                        fromSet.remove(fromFile);
                        match = true;
                        break;
                    }
                }

                if(match) {
                    toSet.remove(file);
                }
            }
        }

        // Remaining files are new and those that weren't removed from the fromSet list need to be removed
        removeList.addAll(fromSet);
        for(InstalledFile file : (List<InstalledFile>) toSet) {
            newList.add(file);
        }
    }

    /**
     * Overwrites the given record's fields and saves the chosen list. The change reaches storage
     * only if file is the object held in that list, such as one returned by findFile or findFiles;
     * returns false only for null.
     */
    public boolean updateFile(InstalledFile file, String path, String group, String hash, String info, boolean container) {
        boolean success;
        if(file == null) {
            success = false;
        } else {
            success = true;
            file.path = path;
            file.group = group;
            file.hash = hash;
            file.info = info;
            saveLists(container);
        }
        return success;
    }

    public boolean hasFile(String path, String group, boolean container) {
        InstalledFile file = findFile(path, group, container);
        return (file != null);
    }

    /**
     * Matches on path and group only and returns the first such record, or null; the hash is not
     * compared.
     */
    public InstalledFile findFile(String path, String group, boolean container) {
        if(container) {
            for(InstalledFile file : containerFiles) {
                if(file.path.equals(path) && file.group.equals(group)) {
                    return file;
                }
            }
        } else {
            for(InstalledFile file : deviceFiles) {
                if(file.path.equals(path) && file.group.equals(group)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * List.remove uses InstalledFile.equals, so the first record with the same path, group and
     * hash is removed, whatever its info. The list is saved even when nothing matched.
     */
    public void removeFile(InstalledFile file, boolean container) {
        // Remove file if file exists on list.
        if(file != null) {
            if(container ? !containerFiles.remove(file) : !deviceFiles.remove(file)) {
                Log.e(logTag, "couldnt remove file: " + file.path);
            }
            saveLists(container);
        }
    }
}
