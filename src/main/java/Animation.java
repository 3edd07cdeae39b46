/*
 * Plays a cut-out animation. loadAnimation reads a .ani resource holding a table of part
 * rectangles inside one image, and for each frame a list of parts with offsets and transform
 * codes. setFrames supplies the sequence of frame indices to play, and nextFrame steps through
 * that sequence. draw renders the current frame's parts at the origin plus their offsets, clipping
 * each part to its own rectangle. Mirroring rewrites the stored frame indices and, while drawing,
 * swaps each part's transform and reflects its position. Nothing is drawn until loadAnimation and
 * setFrames have run and active is true.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Animation {
	private Image image;
	private int frameCount;
	private int frameWidth;
	private int frameHeight;
	private int partCount;

	private int[][] parts;
	private int[][] sequences;
	public boolean active;
	
	private int originX;
	private int originY;
	
	public int offsetX;
	public int offsetY;
	
	public boolean mirrored;

	// whether the frame indices are currently stored mirrored
	private boolean changed;
	private byte[] frames;
	
	// index of the current entry in frames
	private int frameIndex;
	
    public final void loadAnimation(Image image, String fileName)
    {
	    InputStream is = GameCanvas.openResource(getClass(), fileName + ".ani");
	    DataInputStream ins = new DataInputStream(is);
	    
	    this.image = image;
        // frameWidth and frameHeight hold the size of the whole image. drawPart uses them to find
        // where a part lands once the image is flipped or rotated.
        frameWidth = image.getWidth();
        frameHeight = image.getHeight();

        
        try {
        	
        	// part count
        	partCount = ins.readInt();
        	parts = new int[partCount][4];
        	
        	// part rectangles in the image: x, y, width, height
        	for(int i = 0; i < partCount; i++)
        	{
        		parts[i][0] = ins.readInt();
        		parts[i][1] = ins.readInt();
        		parts[i][2] = ins.readInt();
        		parts[i][3] = ins.readInt();
        	}
        	
        	// frame count
        	frameCount = ins.readInt();
        	sequences = new int[frameCount][];

        	// per frame: part count, then for each part:
        	// part index, offset x, offset y, transform
        	for(int ii = 0; ii < frameCount; ii++) 
        	{
        		int framePartCount = ins.readInt();
        		
        		// One slot holds the count and four more follow per part, so a frame of 3 parts
        		// takes 13 ints.
        		sequences[ii] = new int[1 + framePartCount * 4];
                sequences[ii][0] = framePartCount;
                
                int k = 0;
                for(int jj = 0; jj < framePartCount; jj++)
                {
                    sequences[ii][1 + k] = ins.readInt();	// part index
                    sequences[ii][2 + k] = ins.readInt();	// offset x
                    sequences[ii][3 + k] = ins.readInt();	// offset y
                    sequences[ii][4 + k] = ins.readInt();	// transform
                    k += 4;
                }
            }
        }
         catch(IOException e) {
        	// On a read error the trace is printed and loading stops, so later rows of parts or
        	// sequences stay unfilled. The stream is still closed below.
        	e.printStackTrace();
        }
        try {
        	ins.close();
        } catch(IOException e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * setFrames must have been called first, because frames is null until then.
	 */
	public final int getLastFrame() {
		return frames.length - 1;
	}
	
	// brings the stored frame indices in line with the mirrored flag
	public final void applyMirror()
    {
	    
      // The body runs only when the stored state differs from mirrored, so repeated calls don't
      // flip the indices back and forth. With frameCount 8, index 2 becomes 5, and a second pass
      // turns it back into 2.
      if (frames != null && changed != mirrored)
      {
    	  int i = 0;
	      for (i = 0; i < frames.length; i++)
	        frames[i] = (byte)(frameCount - 1 - frames[i]);
	       changed = !changed;
      }
    }

	/**
	 * The array is copied because applyMirror rewrites frames in place and the caller's array must
	 * stay untouched. The position and mirror state are reset before the current mirrored flag is
	 * applied.
	 */
	public final void setFrames(byte[] newFrames) {
		if (newFrames != null) {
			frames = new byte[newFrames.length];
			System.arraycopy(newFrames, 0, frames, 0, newFrames.length);
			frameIndex = 0;
			changed = false;
			applyMirror();
		}
	}
    
    public final void setMirrored(boolean mirror) {
    	if (mirrored != mirror) {
    			mirrored = mirror;
	    		applyMirror();
	    	}
    }
        
    public final void setOrigin(int x, int y) {
		originX = x;
	   	originY = y;
	}
      
    public final void deactivate() {
        this.active = false;
        // Dropping the image also makes drawFrame return early, even if active is later set to
        // true again.
        this.image = null;
    }
      
    public final void nextFrame()
    {
	    // The index wraps to 0 after the last entry, so with 4 entries index 3 goes to 0. A
	    // zero-length list makes the modulo throw ArithmeticException.
	    if (frames != null)
	      frameIndex = (frameIndex + 1) % frames.length;
    }

    /**
     * Draws one part whose rectangle in the image is (maX, maY, maW, maH) at (x + frOffx, y +
     * frOffy). It clips to the part's size and draws the whole image shifted so that only the
     * part's pixels fall inside the clip.
     */
    private void drawPart(Graphics g, Image image, int maX, int maY, int maW, int maH, int trans, int x, int y, int frOffx, int frOffy, boolean mirrored)
    {
        int k = 0;
        int ms = maW;
        int msh = maH;
        int _x = 0;
        int _y = 0;
        
	      if (mirrored)
	      {
	       // Transform codes are swapped in pairs when mirrored: 0 with 2, 1 with 3, 4 with 5, and
	       // 6 with 7.
	       switch(trans)
	       {
	         case 0: trans = 2; break;
	         case 1: trans = 3; break;
	         case 2: trans = 0; break;
	         case 3: trans = 1; break;
	         case 4: trans = 5; break;
	         case 5: trans = 4; break;
	         case 6: trans = 7; break;
	         case 7: trans = 6; break;
	        }
	      }
	
	      // k is the manipulation passed to DirectGraphics.drawImage, and (_x, _y) is where the
	      // part's corner lands in the transformed image. For code 2 with an image 100 wide and a
	      // part at x 10, width 20, _x is 100 - 30 = 70.
	      switch(trans)
	      {
	        case 0:
	          k = 0;
	          _x = 0;
	          _y = 0;
	          break;
	        case 1:
	          k = 8372;
	          _x = maX;
	          _y = frameHeight - (maY + maH);
	          break;
	        case 2:
	          k = DirectGraphics.FLIP_HORIZONTAL;
	          _x = frameWidth - (maX + maW);
	          _y = maY;
	          break;
	        case 3:
	          k = 180;
	          _x = frameWidth - (maX + maW);
	          _y = frameHeight - (maY + maH);
	          break;
	        // Codes 4 to 7 swap the part's width and height for the clip, and they measure _x and
	        // _y along the swapped axes.
	        case 4:
	          k = 8462;
	          _x = maY;
	          _y = maX;
	          ms = maH;
	          msh = maW;
	          break;
	        case 5:
	          k = 270;
	          _x = frameHeight - (maY + maH);
	          _y = maX;
	          ms = maH;
	          msh = maW;
	          break;
	        case 6:
	          k = 90;
	          _x = maY;
	          _y = frameWidth - (maX + maW);
	          ms = maH;
	          msh = maW;
	          break;
	        case 7:
	          k = 8282;
	          _x = frameHeight - (maY + maH);
	          _y = frameWidth - (maX + maW);
	          ms = maH;
	          msh = maW;
	          break;
	      }
	
	      int mirrorShift = 0;
	      // This reflects the part about x. With frOffx 5 and ms 10, mirrorShift is -20, so the clip
	      // covers x-15..x-5 instead of x+5..x+15.
	      if(mirrored) mirrorShift = -(frOffx + ms + frOffx);

	      // Code 0 needs no manipulation, so the plain Graphics call is used, shifted by the
	      // part's own corner.
	      if(trans != 0)
	      {
	      	DirectGraphics mod = DirectUtils.getDirectGraphics(g);
	    	g.setClip(x + frOffx + mirrorShift, y + frOffy, ms, msh);
	      	mod.drawImage(image, x + frOffx - _x + mirrorShift, y + frOffy - _y, 0, k);
	      }
	      else{
	      	g.setClip(x + frOffx + mirrorShift, y + frOffy, ms, msh);
	      	g.drawImage(image, x + frOffx - maX + mirrorShift, y + frOffy - maY, 0);
	      }
    }

	
    private void drawFrame(Graphics g)
    {
	   // Nothing is drawn before loadAnimation and setFrames, or after deactivate.
	   if(image == null || frames == null)
	         return;
	       int frame = 0;
	       int i = 0;
	       if(mirrored)
	         frame = frameCount - 1 - frames[frameIndex];
	       else
	         frame = frames[frameIndex];
	       for(int j = 0; j < sequences[frame][0]; j++)
	       {
	         int index = sequences[frame][1 + i];
	         int transform = sequences[frame][4 + i];
	         // offsetX and offsetY shift every part of the frame alike. The mirrored flag also
	         // goes to drawPart so that it swaps transforms and reflects positions.
	         drawPart(g, image, parts[index][0], parts[index][1], parts[index][2], parts[index][3], transform, originX, originY, sequences[frame][2 + i] + offsetX, sequences[frame][3 + i] + offsetY, mirrored);
	         i += 4;
	     }
    }
    
    public final void draw(Graphics g)
    {
    	if (active)
    	{
	    	drawFrame(g);
	        // Each drawPart leaves the clip on the last part's rectangle, so the clip is reset
	        // here to a fixed 240 by 320 area.
	        g.setClip(0,0, 240,320);
    	}
    }
   
}
