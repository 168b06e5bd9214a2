/*
 * Holds one tracked file's path, group, hash and free-form info.
 */
package com.valtalio.dynamic_defense.util;

public class InstalledFile {
    public String path;
    public String group;
    public String hash;
    public String info;

    public InstalledFile(String path, String group, String hash, String info) {
        this.path = path;
        this.group = group;
        this.hash = hash;
        this.info = info;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if(o != null && o instanceof InstalledFile) {
            InstalledFile file = (InstalledFile) o;
            // Info is left out of the comparison, so records that differ only in info are equal;
            // List.remove and the pairing in InstalledFileStore rely on this.
            if(path.equals(file.path) && group.equals(file.group) && hash.equals(file.hash)) {
                equals = true;
            }
        }
        return equals;
    }
}
