package WeldeLio;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Image;

import unnamed.XConnection;

class HTTPReadThread extends Thread {
	/*	network usage protocol... To be used by a canvas-based page

		To get a picture:
	
		thread.pictname = "filename";

		To get the latest picture when "busy" goes back to false:
	
		get the result from "newpic" (and null it out); ensure that it isn't null.
	
		While waiting, there is "progressMsg", which indicates what kind of
		activity is being done at the moment (may be empty). "progressMem" 
		indicates how much memory (bytes) was free at the start of that activity.
		
	*/

        public volatile String   pictname=null;
        public WeldeLioCanvas canvas;
        
        public volatile Image            newpic = null;
        public String           progressMsg = "";
        public long		progressMem = 0;
        public volatile boolean		busy = true;
        public volatile boolean		done = true;
        
        /**
         * The loop in run() continues until done is set true; busy stays false until a request is
         * taken.
         */
        HTTPReadThread(WeldeLioCanvas canvas_) { canvas = canvas_; busy=false; done=false; pictname=null; }

        public void run() {
        	while (!done) {
        		// Setting pictname queues one request, which is picked up within about 250 ms.
        		if (pictname != null) {
        			busy=true;
        			progressMsg = "Connecting";
        			progressMem = Runtime.getRuntime().freeMemory();
	        		try{ newpic = getImage(WeldeLioCanvas.prefix + pictname + ".PNG"); } catch(Exception e) { newpic=null; } catch(OutOfMemoryError e2) { newpic=null; }
			        // pictname is cleared before busy drops, so once busy is false the result is
			        // in newpic. Any failure, lack of memory included, leaves newpic null.
			        pictname = null;
	        		progressMsg = "";
	        		busy = false;
	        	} else {
	        		try { Thread.sleep(250); } catch(Exception _e) { }
	        	}	
        	}      
        } 
        
        /* loads a PNG image from the given URL ("sms" URLs go through XConnection) */
	private Image getImage(String url) throws IOException {
		// URLs that start with "sms" are served by XConnection; all others go through
		// Connector.open.
		ContentConnection connection = url.startsWith("sms") ? new XConnection() : (ContentConnection) Connector.open(url);
		DataInputStream istrm = null;
		Image im = null;
		try {
			istrm = connection.openDataInputStream();
			progressMsg = "Reading";
			progressMem = Runtime.getRuntime().freeMemory();
			Thread.yield();
			byte[] imageData = null;

			final int len = (int)connection.getLength();

			// A length of -1 means the size is unknown, so the stream is read one byte at a time
			// until it ends.
			if (len != -1) {
				imageData = new byte[len];
				istrm.readFully(imageData);
			} else {

				ByteArrayOutputStream bytestrm = new ByteArrayOutputStream();

				int ch;
				while ((ch = istrm.read()) != -1)
					bytestrm.write(ch);

				imageData = bytestrm.toByteArray();
				bytestrm.close();
			}

			im = Image.createImage(imageData, 0, imageData.length);
		} finally {
			if (istrm != null)
				istrm.close();
			if (connection != null)
				connection.close();
		}

		return im;
	}
}
