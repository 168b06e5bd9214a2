// Stand-in for the Samsung Knox framework: a named container configuration type.
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
    final String name;

    KnoxConfigurationType(String name) {
        this.name = name;
    }

    public KnoxConfigurationType clone(String newName) {
        return new KnoxConfigurationType(newName);
    }

    /**
     * Empty here; Knox keeps the wallpaper path on the configuration type.
     */
    public void setCustomHomeScreenWallpaper(String path) {
    }
}
