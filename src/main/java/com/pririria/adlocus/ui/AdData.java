/*
 * Plain mutable holder for one ad's text, link, image, identifiers, size and position.
 */
package com.pririria.adlocus.ui;

import android.graphics.Bitmap;

public final class AdData {
    public String title;
    public String caption;
    public String text;
    public String link;
    public Bitmap image;
    public int id;
    public int type;
    public int width;
    public int height;
    public int x;
    public int y;
}
