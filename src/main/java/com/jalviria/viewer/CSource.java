/*
 * Reads a stream of framed images over HTTP on its own thread and hands each decoded frame to the
 * image canvas. Each frame is the four bytes JPGS, a four-byte big-endian length, that many image
 * bytes, then the four bytes JPGE. After each decoded frame, img and sdata are replaced under the
 * canvas lock and the canvas is notified. A bad marker, end of stream or exception drops the
 * connection, and after a one-second pause the thread reconnects until stopSource() is called.
 */
package com.jalviria.viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

class CSource extends Thread {

	private CImageCanvas myCanvas;
	public Display display;
	public String URL = null;
	private HttpConnection httpConn = null;

	public Image img = null;

	public byte[] sdata;
	public byte[] vdata;

	public byte[] headMark = { 'J', 'P', 'G', 'S' };

	public byte[] endMark = { 'J', 'P', 'G', 'E' };

	private int markLen = 4;
	private int nlen = 0;

	/**
	 * When true, each chunk read in readFrames is also appended to baos, markers and length bytes
	 * included.
	 */
	public boolean flags = false;

	public Object syncObj = new Object();

	private InputStream is = null;
	private OutputStream os = null;

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	private volatile boolean bStop = false;

	public CSource() {
	}

	public CSource(String url) {
		URL = url;
	}

	public void setUrl(String url) {
		URL = url;
	}

	/**
	 * The flag is set before closing, so if the reading loop then fails on the closed stream it
	 * ends instead of reconnecting; errors while closing are ignored.
	 */
	public void stopSource() {
		bStop = true;
		try {
			closeConnect();
		} catch (IOException ioe) {
		}
	}

	public void setCanvas(CImageCanvas cas) {
		myCanvas = cas;
	}

	public void setFlag(boolean flag) {
		flags = flag;
	}

	/**
	 * Loops because read may return fewer bytes than asked; returns false at end of stream, and
	 * the loop also ends as soon as stop is requested.
	 */
	private boolean readLen(byte[] data, int len) throws IOException {

		int bytesread = 0;
		int actual = 0;

		while (bytesread != len && !bStop) {
			actual = is.read(data, bytesread, len - bytesread);
			if (actual == -1) {
				return false;
			}
			bytesread += actual;
		}
		return true;
	}

	public void openConnect(String url) throws IOException {
		httpConn = (HttpConnection) Connector.open(url);

		int rep = httpConn.getResponseCode();
		if (rep != HttpConnection.HTTP_OK) {
			throw new IOException("HTTP response code:" + rep);
		}

		System.out.println("connect success");

		// The canvas is shown only after a 200 response; a failed open throws before this and
		// leaves the previous screen current.
		display.setCurrent(myCanvas);
		is = httpConn.openInputStream();

	}

	public void closeConnect() throws IOException {
		if (is != null) {
			is.close();
		}
		if (httpConn != null) {
			httpConn.close();
		}
	}

	public InputStream getIs() {
		return is;
	}

	public void writeHeadMark() {
		baos.write(headMark, 0, markLen);
	}

	public void setIs(InputStream vis) {
		try {
			closeConnect();
			is = vis;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		display.setCurrent(myCanvas);
	}

	private void readFrames() {

		while (!bStop) {
			try {

				closeConnect();
				openConnect(URL);

				int len = 0;
				byte[] data;
				boolean bSuccess;
				do {
					if (bStop) {
						break;
					}
					int datalen = 0;
					int h3 = 0;
					int h2 = 0;
					int h1 = 0;
					int h0 = 0;
					len = markLen;
					data = new byte[len];
					bSuccess = readLen(data, len);
					if (flags && baos != null) {
						baos.write(data, 0, len);
					}

					if (bSuccess) {
						if (data[0] == 'J' && data[1] == 'P' && data[2] == 'G'
								&& data[3] == 'S') {
							bSuccess = true;
							System.out.println("JPGS");
						} else {
							bSuccess = false;
						}
					}

					if (bSuccess) {
						len = 4;
						data = new byte[len];
						bSuccess = readLen(data, len);
						if (flags && baos != null) {
							baos.write(data, 0, len);
						}
						if (bSuccess) {
							h3 = data[0];
							h2 = data[1];
							h1 = data[2];
							h0 = data[3];
							// Java bytes are signed, so adding 256 maps them to 0..255; e.g. 0x00
							// 0x00 0x12 0x34 gives datalen 4660, while a first byte of 128 or more
							// makes datalen negative, which ends the frame loop.
							if (h3 < 0) {
								h3 += 256;
							}
							if (h2 < 0) {
								h2 += 256;
							}
							if (h1 < 0) {
								h1 += 256;
							}
							if (h0 < 0) {
								h0 += 256;
							}
							h3 <<= 24;
							h2 <<= 16;
							h1 <<= 8;
							datalen = h3 | h2 | h1 | h0;

							if (datalen > 0) {
								bSuccess = true;
							} else {
								bSuccess = false;
							}
						}
					}

					if (bSuccess) {
						len = datalen;
						data = new byte[len];
						bSuccess = readLen(data, len);
						if (bSuccess) {
							// Holding the canvas lock while replacing img and notifying means the
							// drawing thread, which reads img under the same lock, wakes only
							// after the new frame is in place.
							synchronized (myCanvas) {
								img = Image.createImage(data, 0, len);
								this.sdata = data;
								if (flags && baos != null) {
									baos.write(data, 0, len);
								}
								myCanvas.notify();
								System.out.println("notify");
							}
							sleep(150);
						}
					}

					if (bSuccess) {
						len = markLen;
						data = new byte[len];
						bSuccess = readLen(data, len);
						if (flags && baos != null) {
							baos.write(data, 0, len);
						}
						if (bSuccess) {
							if (data[0] == 'J' && data[1] == 'P'
									&& data[2] == 'G' && data[3] == 'E') {
								bSuccess = true;
							} else {

								bSuccess = false;
							}
						}
					}
				} while (bSuccess);

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Pause before reconnecting after a failed or finished stream.
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}

		try {
			closeConnect();
		} catch (IOException ioe) {
		}
	}

	public void run() {
		bStop = false;
		readFrames();
	}

}
