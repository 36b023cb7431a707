package com.evvano.tv;

import android.graphics.drawable.Drawable;

/**
 * An installed launcher app shown in the apps row.
 */
public class AppItem {
    private final String label;
    private final String packageName;
    private final Drawable icon;

    public AppItem(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getLabel() { return label; }
    public String getPackageName() { return packageName; }
    public Drawable getIcon() { return icon; }
}
