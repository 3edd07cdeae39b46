// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: hands out a
// DirectGraphics that draws through MIDP 2.0's Graphics.drawRegion. Only what the project uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}

	/** The Sprite transform of a manipulation: a counter-clockwise rotation, then the mirror. */
	static int transform(int manipulation) {
		boolean flipX = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
		switch (manipulation & ~DirectGraphics.FLIP_HORIZONTAL) {
		case 90:
			return flipX ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
		case 180:
			return flipX ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		case 270:
			return flipX ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
		default:
			return flipX ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
	}
}
