// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the full-screen Canvas
// that GameScreen extends. Only what the project uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
