/*
 * Draws a connecting screen whose green circle carries two opposite red 90-degree wedges, rotated
 * by a timer that runs between startTimer and stopTimer.
 */
package com.jalviria.viewer;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//连接等待画面
class WaitCanvas extends Canvas {

	int count = 0;

	private int width = getWidth();
	private int height = getHeight();
	private int x, y, radius;
	private int w2 = width / 2;

	private Timer timer;
	private boolean active;

	public WaitCanvas() {
		radius = 40;
		// Centers the 40-pixel circle: a 240-wide, 320-high canvas gives x = 100, y = 140.
		x = w2 - radius / 2;
		y = (height - radius) / 2;
		active = false;
	}

	//启动计时
	public void startTimer() {
		// The active flag keeps repeated calls from starting a second timer.
		if (!active) {
			TimerTask task = new TimerTask() {
				public void run() {
					// count wraps after 35, so theta = -10 * count steps 10 degrees clockwise
					// every 200 ms, a full turn every 7.2 s.
					count = (count + 1) % 36;
					repaint();
				}
			};
			timer = new Timer();
			timer.schedule(task, 0, 200);
			active = true;
		}
	}

	//停止计时
	public void stopTimer() {
		if (active) {
			timer.cancel();
			active = false;
		}
	}

	//绘制图形
	public void paint(Graphics g) {
		int theta;
		theta = -(count * 10);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("connecting...", w2, 5, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0, 255, 0);
		g.drawArc(x, y, radius, radius, 0, 360);
		g.setColor(255, 0, 0);
		g.fillArc(x, y, radius, radius, (theta + 90), 90);
		g.fillArc(x, y, radius, radius, (theta + 270), 90);

	}
}
