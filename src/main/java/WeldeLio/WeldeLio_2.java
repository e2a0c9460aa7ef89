/*
 * Sets up the MIDlet's canvas and then drives it through the MIDlet lifecycle. The constructor
 * builds the canvas proxy, fills in static WeldeLioCanvas settings (URL prefix, start prompt, HTTP
 * timeout and memory figure), and calls init last, after those settings are in place.
 */
package WeldeLio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WeldeLio_2 extends MIDlet implements CommandListener {

	Display display;
	public WeldeLioCanvasProxy canvas;
    	private boolean paused=false;
    	 
  	public WeldeLio_2() {
    		display = Display.getDisplay(this);
    		canvas = new WeldeLioCanvasProxy(this, this.getAppProperty("MIDlet-Version"));
    			
        // If reading the property throws, the prefix keeps whatever value it already had.
        try { WeldeLioCanvas.prefix=this.getAppProperty("URL-prefix"); } catch(Exception e) { }

        WeldeLioCanvas.start_prompt="请按任意键";

        WeldeLioCanvas.httpTimeout=30;
        WeldeLioCanvas.httpMem=50000;
                
        canvas.init();
        }


   	public void startApp() { 
		display.setCurrent(canvas);
        	// The repaint and tick restart happen only when resuming after pauseApp, not on the
        	// first start.
        	if (paused) { canvas.request_paint(WeldeLioCanvas.callReasonState); canvas.kickStartTick(); }
        	paused=false;
	}

   	public void pauseApp() {
        	paused = true;
	}

  	public void destroyApp(boolean uncond) {
    		display.setCurrent(null);
	}
  
  public void commandAction(Command c, Displayable s) {
  }
  
}
