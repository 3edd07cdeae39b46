// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the drawing interface
// with image manipulations. Only what the project uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;

	/** Draws the image turned counter-clockwise by the rotation, then mirrored when FLIP_HORIZONTAL is set. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
