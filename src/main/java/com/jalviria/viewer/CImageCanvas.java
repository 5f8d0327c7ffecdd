/*
 * Runs a drawing loop that waits on the canvas's own monitor until the source notifies it of a new
 * frame, then draws that frame and flushes it; stop() sets the flag and wakes the loop so it
 * exits.
 */
package com.jalviria.viewer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

class CImageCanvas extends GameCanvas implements Runnable {

	private volatile boolean bStop = false;
	CSource mySource;

	public CImageCanvas() {
		super(true);
	}

	public void stop() {
		bStop = true;
		synchronized (this) {
			this.notify();
		}
	}

	public void setSource(CSource source) {
		mySource = source;
	}

	public void run() {
		Graphics g = getGraphics();
		int x;
		g.setColor(0, 0, 250);
		while (!bStop) {
			synchronized (this) {

				try {
					if (!bStop) {// stop()可能在循环判断之后、wait之前通知
						this.wait();
					}
					System.out.println("wake up");
				} catch (InterruptedException ie) {
					System.out.println("InterruptedException");
				}
				if (bStop) {
					break;
				}

				// Centers the frame horizontally, e.g. a 240-wide canvas and a 176-wide image give
				// x = 32.
				x = (this.getWidth() - mySource.img.getWidth()) / 2;
				g.drawImage(mySource.img, x, 30, Graphics.TOP | Graphics.LEFT);
			}
			flushGraphics();
		}
	}
}
