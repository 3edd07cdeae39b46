/*
 * Static drawing and text helpers shared by the game. They load PNG resources, sort arrays in
 * place, draw a non-negative random number, wrap text by pixel width and cut substrings between
 * markers. They also draw lines, rectangles, outlined text, clipped or transformed image regions,
 * sprite-sheet cells and numbers taken from a glyph strip. The clipped image helpers clip to the
 * target box, offset the whole image by the source corner, and then reset the clip to a fixed 240
 * by 320 area. drawNumber and the sprite-cell helpers build on them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
	public static Random random = new Random();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	
	/**
	 * Loads /name.png from the resource root. On IOException it prints a message and returns null,
	 * and the drawImage helpers here skip a null image.
	 */
	public static Image loadImage(String s) {
		Image image = null;

		try {
			image = Image.createImage("/" + s + ".png");
		} catch (IOException e) {
			System.out.println("Can't load image " + s);
		}
		
		return image;
	}
	
	/**
	 * Insertion sort in place, largest first, so [3, 9, 1] becomes [9, 3, 1]. Equal neighbours are
	 * never swapped because the inner loop stops at them.
	 */
	public static void sortDescending(int[] array) {
		int temp = 0;
		for (int i = 0; i < array.length; ++i) {
			for (int j = i; j > 0 && array[j - 1] < array[j]; --j) {
				temp = array[j];
				array[j] = array[(j - 1)];
				array[(j - 1)] = temp;
			}
		}
	}
	
	/**
	 * The same insertion sort on array[start..end), with end exclusive. Bytes compare as signed
	 * values, so -128 sorts below 0.
	 */
	public static void sortBytesDescending(byte[] array, int start,int end) {
		byte temp = 0;
		for (int i = start; i < end; ++i) {
			for (int j = i; j > start && array[j - 1] < array[j]; --j) {
				temp = array[j];
				array[j] = array[(j - 1)];
				array[(j - 1)] = temp;
			}
		}
	}
	
	/**
	 * Masking off the sign bit keeps the value non-negative before the modulo, so the result lies
	 * in 0..mod-1. A mod of 0 throws ArithmeticException.
	 */
	public static int randomInt(int mod) {
		return (random.nextInt() & 0x7FFFFFFF) % mod;
	}
	
	/**
	 * Cuts text into lines by pixel width. A line breaks at a newline when the text before it is
	 * narrower than width, and otherwise at the longest prefix found by the search below. An empty
	 * string gives an empty array.
	 */
	public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        
        // lineLength starts from the previous line's length, then shrinks or grows to the longest
        // prefix that fits.
        int lineLength = 1;
        for (int ret = 0; !text.equals("");) {
            if ((ret = text.indexOf('\n')) > 0) {
                if (font.stringWidth(text.substring(0, ret)) < width) {
                    lines.addElement(text.substring(0, ret));
                    text = text.substring(ret+1);
                    lineLength = ret+1;
                    continue;
                }
            }
            // Once lineLength reaches the remaining length, the whole rest is taken as one line
            // without a width check.
            if (lineLength >= text.length()) {
                lineLength = text.length();
            } else if (font.stringWidth(text.substring(0, lineLength)) > width) {
                while (lineLength < text.length() && font.stringWidth(text.substring(0, lineLength)) > width) lineLength--;
            } else {
                while (lineLength < text.length() && font.stringWidth(text.substring(0, lineLength + 1)) <= width) lineLength++;
            }
            lines.addElement(text.substring(0, lineLength));
            text = text.substring(lineLength);
        }
        
        String[] result = new String[lines.size()];
        // Trimming drops the spaces left at cut points. It also drops a newline at position 0,
        // which the newline branch skips because it needs ret > 0.
        for (int i = 0; i < result.length; i++) result[i] = lines.elementAt(i).toString().trim();
        
        return result;
    }
	
	/**
	 * Returns the text after the first search up to the first search2 after it, less offset
	 * chars, trimmed. An empty search means the string's start, and an empty search2 means its
	 * end. If either is not found, the result is "". With "a[bc]d", "[", "]", 0 this gives "bc".
	 */
	public static String between(String str, String search, String search2, int offset) {
      int start = 0;
      int end = str.length();
      if (!search.equals("")) start = str.indexOf(search);
      if (!search2.equals("")) end = str.indexOf(search2, start + search.length());
      String s = "";
      if (start != -1 && end != -1) s = str.substring(start+search.length(), end - offset);
      return s.trim();
    }
	
	public static void drawLine(Graphics g, int xSrc, int ySrc, int xDest, int yDest, int color) {
		g.setColor(color);
		g.drawLine(xSrc, ySrc, xDest, yDest);
	}
		
	public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}
	
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
		
	public static void drawText(Graphics g, String text, int x, int y, int color, int align) {
		g.setColor(color);
		g.drawString(text, x, y, align);
	}
	
	/**
	 * Draws the text four times in outlineColor, one pixel left, right, up and down, then once in
	 * color on top.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int align) {
		//outline
		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, align);
		g.drawString(text, x - 1, y, align);
		g.drawString(text, x, y + 1, align);
		g.drawString(text, x, y - 1, align);
		
		//text
		g.setColor(color);
		g.drawString(text, x, y, align);	
	}
	
	public static void drawImage2(Graphics g, Image img, int x, int y) {
		if(img != null){
			g.drawImage(img, x, y, 0);	
		}
	}
	
	/**
	 * Shows the w by h region at (srcX, srcY) of img at (x, y). The clip bounds the target box and
	 * the image is shifted back by the source corner. A zero or negative size draws nothing.
	 */
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		if(img != null && w > 0 && h > 0){
			g.setClip(x, y, w, h);
			g.drawImage(img,x - srcX,y - srcY,0);
            g.setClip(0,0,240,320);   
		}
	}
	
	public static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform) {
		if(img != null){
			DirectGraphics mod = DirectUtils.getDirectGraphics(g);
			mod.drawImage(img, x, y, 0, transform);	
		}
	}
	
	public static void drawImageClippedTransformed(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		if(img != null && w > 0 && h > 0){
			DirectGraphics mod = DirectUtils.getDirectGraphics(g);
			g.setClip(x, y, w, h);
			mod.drawImage(img,x - srcX,y - srcY,0,transform);
            g.setClip(0,0,240,320);   
		}
	}
		
	/**
	 * Takes glyphs from a strip of equal cells. Cells 0 to 9 hold the digits, cell 10 is drawn for
	 * positive numbers and cell 11 for negative ones.
	 */
	public static void drawNumber(Graphics g, Image numbersImg, int number, int x, int y, int kernelWidth, int kernelHeight, int spacing, boolean drawSign, int anchor) {
		String numbers = Integer.toString(Math.abs(number));
		
		int length = numbers.length();
		if (drawSign) length++;
		
		// 1: centered, 2: right-aligned
		switch (anchor) {
			case 1:
				// Centering moves x left by half the total width, so 3 glyphs 8 wide with spacing
				// 1 move it left by 27 >> 1 = 13.
				x -= (length * (kernelWidth + spacing)) >> 1;
				break;
			case 2:
				x -= (length * (kernelWidth + spacing));
				break;
			default:
				break;
		}
		
		// Zero draws no sign, but its slot is still skipped so the digits line up with signed
		// numbers.
		if (drawSign) {
			if (number < 0) {
				GraphicsUtil.drawImageClipped(g, numbersImg, x, y, (11 * kernelWidth), 0, kernelWidth, kernelHeight);
			} else if (number > 0) {
				GraphicsUtil.drawImageClipped(g, numbersImg, x, y, (10 * kernelWidth), 0, kernelWidth, kernelHeight);
			}
			x += (kernelWidth + spacing);
		}

		for (int i = 0; i < numbers.length(); i++) {
			// Each digit minus '0' picks its cell, so '7' reads the cell at 7 * kernelWidth.
			GraphicsUtil.drawImageClipped(g,numbersImg,x,y,(numbers.charAt(i) - '0') * kernelWidth,0,kernelWidth,kernelHeight);
			x += kernelWidth + spacing;
		}
	}
	
	/**
	 * Cells sit in a single row, so index picks the cell at index * cellWidth.
	 */
	public static void drawSpriteCell(Graphics g, Image spr, int x, int y, int cellWidth, int cellHeight, int index) {
		drawImageClipped(g, spr, x, y, (index * cellWidth), 0, cellWidth, cellHeight);
	}
	
	public static void drawSpriteCellTransformed(Graphics g, Image spr, int x, int y, int cellWidth, int cellHeight, int index, int transform) {
		GraphicsUtil.drawImageClippedTransformed(g,spr, x, y, (index * cellWidth), 0, cellWidth,cellHeight, transform);
	}
}
