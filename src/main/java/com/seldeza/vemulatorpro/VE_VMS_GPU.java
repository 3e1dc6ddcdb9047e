package com.seldeza.vemulatorpro;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * Renders one frame of the 48x32 LCD from XRAM banks 0 and 1, plus status icons chosen by bank 2.
 * run() draws a single frame, so the class can be posted as a Runnable.
 */
class VE_VMS_GPU implements Runnable {

	/**
	 * Each icon table is 32 rows of 3 bytes, with the most significant bit as the leftmost pixel.
	 * drawScreen copies rows*3..rows*3+2, so a table needs at least 96 entries.
	 */
	private static int[] FILE_ICON = { 
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x1,0xff,0xfc,0x2,0x0,0xc,
		0x4,0x0,0x14,0x8,0x0,0x24,0x10,0x0,
		0x44,0x20,0x0,0x84,0x40,0x1,0x4,0xff,
		0xfe,0xf4,0x1,0x0,0x4,0x1,0x0,0x4,
		0x1,0x0,0x4,0x1,0x7f,0xf4,0x1,0x0,
		0x4,0x1,0x0,0x4,0x1,0x0,0x4,0x1,
		0x7f,0xf4,0x1,0x0,0x4,0x1,0x0,0x4,
		0x1,0x0,0x4,0x1,0x7f,0xf4,0x1,0x0,
		0x4,0x1,0x0,0x4,0x1,0x0,0x4,0x1,
		0xff,0xfc,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0
	};
	private static int[] GAME_ICON = {
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x1,0xff,0xfc,0x1,
		0x0,0x4,0x1,0x0,0x4,0x1,0x0,0x4,
		0x1,0x0,0x4,0x1,0x0,0x4,0x1,0x2,
		0x4,0x1,0x7,0x4,0x1,0xf,0x84,0x1,
		0x1f,0xc4,0x1,0x3f,0xe4,0x1,0x7f,0xf4,
		0x1,0x7f,0xf4,0x1,0x7f,0xf4,0x1,0x1a,
		0xc4,0x1,0x2,0x4,0x1,0x7,0x4,0x1,
		0xf,0x84,0x1,0x1f,0xc4,0x1,0x0,0x4,
		0x1,0x0,0x4,0x1,0x0,0x4,0x1,0x0,
		0x4,0x1,0xff,0xfc,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0
	};
	private static int[] CLOCK_ICON = {
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x3,0x80,0x0,0xc,0x60,0x0,0x11,
		0x10,0x0,0x21,0x8,0x0,0x41,0x4,0x0,
		0x41,0x4,0x0,0x41,0x4,0x0,0x40,0xf4,
		0x0,0x40,0x4,0x0,0x40,0x4,0x0,0x40,
		0x4,0x0,0x20,0x8,0x0,0x10,0x10,0x0,
		0xc,0x60,0x0,0x3,0x80,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0
	};
	private static int[] WRITE_ICON = {
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x7f,0xfc,0x0,0x7f,
		0xfc,0x0,0x7e,0xfc,0x0,0x7e,0xfc,0x0,
		0x7e,0xfc,0x0,0x7e,0xfc,0x0,0x7e,0xfc,
		0x0,0x7f,0xfc,0x0,0x7e,0xfc,0x0,0x7f,
		0xfc,0x0,0x7f,0xfc,0x0,0x7f,0xfc,0x0,
		0x7f,0xfc,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0
	};
	/**
	 * Icon i is drawn when XRAM bank 2 byte i+1 is nonzero, so this order must match those flag
	 * bytes.
	 */
	private static int[][] ICONS = { FILE_ICON, GAME_ICON, CLOCK_ICON, WRITE_ICON };

    private SurfaceHolder screen;

    private Paint pixelColor = new Paint();
    private Paint noPixelColor = new Paint();
    static Canvas screenCanvas;
    private boolean IsWideScreenEnabled = false;

    public void drawScreen() {
		int width = gameActivity.getEV().getWidth(), height = gameActivity.getEV().getHeight();
		int currentOrientation = Resources.getSystem().getConfiguration().orientation;

		// lockCanvas gives null when the surface isn't ready; the frame is then skipped without
		// drawing.
		screenCanvas = gameActivity.screenHolder.lockCanvas();
		if(null == screenCanvas) {
			return;
		}

		// Clears to black so margins left by a centered screen are black.
		screenCanvas.drawRGB(0, 0, 0);

		// If the sleep bit is disabled return immediately.
		if(0 == (VE_VMS_RAM.readByte_RAW(VE_VMS_RAM.MCR) & 0x08)) {
			gameActivity.screenHolder.unlockCanvasAndPost(screenCanvas);
			VMU.inSleepState = true;
			return;
		}

		VMU.inSleepState = false;
		// Check the current orientation of the device, and scale the screen size accordingly
		int startX;
		float pixelWidth, pixelHeight;
		if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// width / 48 is integer division, truncated before conversion to float, so pixels have
			// whole sizes. For example, width 1080 gives 22, a 1056-wide screen and startX = 540 -
			// 528 = 12.
			pixelWidth = width / 48; pixelHeight = pixelWidth;
			startX = (width / 2) - (((int)(pixelWidth * 48)) / 2);
		} else {
			if(!IsWideScreenEnabled) {
				// Scale by the height of the screen so the pixels are square, for normal screens.
				pixelHeight = height / 48; pixelWidth = pixelHeight;
				startX = (width / 2) - (((int)(pixelWidth * 48)) / 2); // Center the screen horizontally.
			} else {
				// Scale to fit rectangle aspect ratio, for widescreen displays.
				pixelHeight = height / 48; pixelWidth = width / 48;
				startX = 0; // Left align the screen.
			}
		}
		// xSpacer is one byte (8 pixels) across. ySpacer is 16 rows down, where the bottom half
		// starts.
		final float xSpacer = pixelWidth * 8, ySpacer = pixelHeight * 16;

		// The LCD screen is drawn in two halves of 16 rows, one from each XRAM bank.
		for(int screenHalf = 0; screenHalf < 2; screenHalf++) {
			// Restarts at 0 because each half reads its own bank.
			int vramIndex = 0;
			float startY = ySpacer * screenHalf;
			// Draw LCD screen from 16 rows of 6 bytes each.
			for(int rows = 0; rows < 16; rows++) {
				int[] vramBytes = new int[6];
				// Skip over 4 bytes if row is a multiple of 2, but not row 0.
				if(rows % 2 == 0 && rows > 0) {
					vramIndex += 4;
				}
				// Read in the 6 bytes for the row.
				for(int i = 0; i < vramBytes.length; i++) {
					vramBytes[i] = VE_VMS_RAM.readByteXRAM(vramIndex, screenHalf);
					vramIndex++;
				}
				// Parse every bit in the 6 bytes, and draw a pixel or no-pixel rectangle for every bit.
				float rectStartX, rectStartY, rectEndX, rectEndY;
				for(int bytesOffset = 0; bytesOffset < 6; bytesOffset++) {
					for(int bit = 0; bit < 8; bit++) {
						rectStartX = startX + (xSpacer * bytesOffset) + (pixelWidth * bit);
						rectStartY = startY + (pixelHeight * rows);
						rectEndX = rectStartX + pixelWidth;
						rectEndY = rectStartY + pixelHeight;
						// Bit 7 is the leftmost pixel of the byte.
						screenCanvas.drawRect(rectStartX, rectStartY, rectEndX, rectEndY, (((vramBytes[bytesOffset]) & (128 >>> bit)) != 0) ? pixelColor : noPixelColor);
					}
				}
			}
		}

		// Draw any system icons below the LCD screen, at half the pixel size of the screen.
		pixelWidth = pixelWidth / 2; pixelHeight = pixelHeight / 2;
		final float iconWidth = pixelWidth * 8;
		// 66 half-height rows is 33 full rows, one row below the 32-row LCD. iconSpace is 24
		// half-pixels, a full 3-byte icon width, so icons sit edge to edge.
		final float iconSpace = pixelWidth * 24, iconOffset = pixelHeight * 66;
		for(int i = 0; i < 4; i++) {
			if(VE_VMS_RAM.readByteXRAM(i + 1, 2) == 0) {
				continue;
			}
			// Icons are stored as 3 bytes wide, 32 rows high, for a 24 x 32 icon size.
			for(int rows = 0; rows < 32; rows++) {
				int[] vmsIconBytes = new int[3];
				System.arraycopy(ICONS[i], (rows * 3), vmsIconBytes, 0, vmsIconBytes.length);
				// Offset the x coords based on which icon is being displayed.
				float rectStartX, rectStartY, rectEndX, rectEndY; float offset;
				for(int j = 0; j < vmsIconBytes.length; j++) {
					for(int k = 0; k < 8; k++) {
						rectStartX = (iconWidth * j) + (pixelWidth * k) + startX; rectStartY = iconOffset + (pixelHeight * rows);
						rectEndX = rectStartX + pixelWidth; rectEndY = rectStartY + pixelHeight;
						offset = iconSpace * i;
						screenCanvas.drawRect((rectStartX + offset), rectStartY, (rectEndX + offset), rectEndY, (((vmsIconBytes[j]) & (128 >>> k)) != 0) ? pixelColor : noPixelColor);
					}
				}
			}
		}

		// Every successful lockCanvas must be paired with this post.
		gameActivity.screenHolder.unlockCanvasAndPost(screenCanvas);
    }

    /**
     * Values outside 0..8 leave both paints unchanged.
     */
    void setScreenColor(int setColor) {
    	switch(setColor) {
	    	// White background with black pixels.
	    	case 0:
		    	pixelColor.setARGB(0xff,0x00,0x00,0x00);
				noPixelColor.setARGB(0xff,0xff,0xff,0xff);
				break;
	    	// Light greenish background with black pixels.
	    	case 1:
		    	pixelColor.setARGB(0xff,0x00,0x00,0x00);
				noPixelColor.setARGB(0xff,0x9d,0xe2,0xc3);
		    	break;
	    	// Black background with white pixels.
	    	case 2:
		    	pixelColor.setARGB(0xff,0xff,0xff,0xff);
				noPixelColor.setARGB(0xff,0x00,0x00,0x00);
				break;
	    	// White background with dark green pixels.
	    	case 3:
		    	pixelColor.setARGB(0xff,0x0B,0x4D,0x11);
				noPixelColor.setARGB(0xff,0xff,0xff,0xff);
				break;
	    	// White background with purple pixels.
	    	case 4:
		    	pixelColor.setARGB(0xff,0x64,0x32,0xc8);
				noPixelColor.setARGB(0xff,0xff,0xff,0xff);
				break;
	    	// White background with red pixels.
	    	case 5:
		    	pixelColor.setARGB(0xff,0xa0,0x00,0x00);
				noPixelColor.setARGB(0xff,0xff,0xff,0xff);
				break;
	    	// Black background with bright red pixels.
	    	case 6:
		    	pixelColor.setARGB(0xff,0xb4,0x00,0x00);
				noPixelColor.setARGB(0xff,0x00,0x00,0x00);
				break;
	    	// White background with blue pixels.
	    	case 7:
		    	pixelColor.setARGB(0xff,0x00,0x00,0xb4);
				noPixelColor.setARGB(0xff,0xff,0xff,0xff);
				break;
	    	// Black background with bright blue pixels.
	    	case 8:
		    	pixelColor.setARGB(0xff,0x00,0x00,0xc3);
				noPixelColor.setARGB(0xff,0x00,0x00,0x00);
				break;
	    	default:
	    		break;
	    }
    }

    /**
     * Only affects landscape; nothing here turns it back off.
     */
    void enableWideScreen() {
    	IsWideScreenEnabled = true;
    }

	@Override
	public void run() {
		drawScreen();
	}

}
