/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, with only the members the game uses:
 * drawImage with FLIP_HORIZONTAL draws the whole image mirrored left to right, through MIDP 2.0's
 * Graphics.drawRegion and Sprite.TRANS_MIRROR; any other manipulation draws it as it is.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
