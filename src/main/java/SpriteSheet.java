/*
 * Draws single frames of a sprite-strip image, using per-frame rectangles loaded from a resource.
 * The resource holds a count byte, then four bytes per frame: x offset, y offset, width and height
 * in the image. drawFrame clips the image to one frame, narrowed further by the bounds given to
 * setClip. Those bounds start at zero, so every frame is rejected until setClip is called. The
 * static scratch fields are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	
	char[] data;
	byte count = 0;
	Image image = null;

	int clipLeft = 0, clipRight = 0, clipTop = 0, clipBottom = 0;

	public SpriteSheet (Image image, String name) {
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(name));
		try {
			System.gc();
			load(image, is);
			System.gc();
		} catch (Exception e) {e.printStackTrace();}
		try {is.close();} catch (Exception e) {}
	}

	static int width, height, halfWidth, halfHeight, drawX, drawY;
	static byte mirrored;
	
	public final boolean drawFrame (Graphics g, byte frameIndex, int x, int y, boolean mirror) {
		
		// Each frame uses four entries, so frame 3 reads entries 12 to 15.
		width = (int)data[(frameIndex << 2) + 2];
		height = (int)data[(frameIndex << 2) + 3];
		
		mirrored = 0;
		if (mirror) mirrored = 1;
		
		// When mirror is set, the frame is centred on (x, y); a width of 20 gives drawX = x - 10.
		// Otherwise (x, y) is the top-left corner.
		halfWidth = mirrored * (width >> 1);
		halfHeight = mirrored * (height >> 1);
		
		drawX = (x - halfWidth); 
		drawY = (y - halfHeight);
		
		if (drawX < clipLeft) {
			width -= (clipLeft - drawX);
			drawX = clipLeft;
		}
		
		if (drawY < clipTop) {
			height -= (clipTop - drawY);
			drawY = clipTop;
		}
		
		if (drawX + width > clipRight)
			width -= (drawX + width - clipRight);
		
		if (drawY + height > clipBottom)
			height -= (drawY + height - clipBottom);
		
		// The result is false when the frame lies wholly outside the clip bounds, and nothing is
		// drawn.
		if (width <= 0 || height <= 0) return false;
		
		g.setClip(drawX, drawY, width, height);
		// The whole image is offset by the frame's source position so that frame pixels land at
		// the target. With a frame at image x 40 drawn unmirrored at x = 100, the image is placed
		// at 60.
		g.drawImage(image, x - halfWidth - data[(frameIndex << 2)], y - halfHeight - data[(frameIndex << 2) + 1], Graphics.TOP | Graphics.LEFT);

		return true;
	}	
	
	public final void load (Image image, DataInputStream is) {
		this.image = image;
		data = null;
		System.gc();
		try {
			count = (byte)is.read();
			data = new char[count * 4];
			// Each value is one unsigned byte, 0 to 255.
			for (int i = 0; i < count * 4; ++i) data[i] = (char)(is.read() & 0xFF);
		} catch (IOException e) {e.printStackTrace();}
	}
	
	public final void setClip(int aClipLeft, int aClipTop, int aClipRight, int aClipBottom) {
		clipLeft = aClipLeft;
		clipRight = aClipRight;
		clipTop = aClipTop;
		clipBottom = aClipBottom;
	}
	
	public final byte getHeight (byte frameIndex) {
		return (byte)data[(frameIndex << 2) + 3];
	}
	
	public final byte getWidth (byte frameIndex) {
		return (byte)data[(frameIndex << 2) + 2];
	}
	
}
