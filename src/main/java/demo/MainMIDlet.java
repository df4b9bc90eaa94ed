/*
 * Serves as the MIDlet entry point: it records itself in a static field, starts the GameCanvas on
 * its own thread and makes that canvas the current display.
 */
package demo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
	private static MainMIDlet instance;
	private GameCanvas canvas = new GameCanvas();
	public static boolean isDebugMode = false;

	public static MainMIDlet getInstance() {
		return instance;
	}

	public MainMIDlet() {
		instance = this;
	}

	public void startApp() {
		try {
      // If this throws, the canvas thread is never started, but the canvas is still made current
      // below.
      unnamed.Viewport.getM3gVersion();
      new Thread(canvas).start();
  	}
  	catch (Exception e) {
		e.printStackTrace();
    }
      	
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}


	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Clears the static instance, so getInstance returns null from this point on.
		instance = null;
	}

  /**
   * Exceptions are swallowed, so a failed platformRequest leaves the app running instead of
   * quitting.
   */
  public void VisitGMG(){
    try {
			this.platformRequest(this.getAppProperty("URL_ECAP_GMG"));
			quitApp();
		} catch (Exception ex) {
		}
  }    
}
