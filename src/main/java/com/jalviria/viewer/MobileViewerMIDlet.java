/*
 * Drives the viewer's screens and commands. The entered URL is trimmed, has snapshot.html appended
 * and goes to loadUrl, which links a new CSource and CImageCanvas, shows the waiting screen and
 * starts both threads; the source switches to the image canvas once connected. From the canvas,
 * SnapShot saves the last frame's bytes and ShowRecord lists the photo directory, where a png
 * entry opens a playback Form and Delete removes a file. Exit stops and joins the source thread
 * before the drawing thread, then destroys the MIDlet.
 */
package com.jalviria.viewer;

import java.io.IOException;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MobileViewerMIDlet extends MIDlet implements CommandListener {

	private Display display;
	private Displayable displayable;

	private TextBox textUrl;
	private List list = null;
	private byte[] buffer;
	private WaitCanvas wc;
	private CImageCanvas myCanvas;
	private CSource mySource;

	private Thread dispThread;
	public static final char SEP = '/';// 路径分隔符
	public String currentDir = "file:///root1/";// 当前目录
	public String mobileRoot = "fileconn.dir.photos";// 手机根目录
	private SnapShot snapshot = null;// 对snapshot.java类的引用
	// 按钮
	private Command input_openUrlCmd = new Command("Open", Command.ITEM, 1);
	private Command input_exitCmd = new Command("Exit", Command.ITEM, 1);
	private Command make_snapCmd = new Command("SnapShot", Command.ITEM, 1);
	private Command show_snapCmd = new Command("ShowRecord", Command.ITEM, 1);

	/**
	 * Its type is EXIT, not BACK, so it skips the Command.BACK branch in commandAction and is
	 * matched by identity further down.
	 */
	private Command backCommand = new Command("Back", Command.EXIT, 1);
	private Command deleteCommand = new Command("Delete", Command.OK, 1);

	/**
	 * Shared by the waiting screen and the image canvas, so one branch handles exit from both.
	 */
	private Command wait_exitCmd = new Command("Exit", Command.EXIT, 1);

	public MobileViewerMIDlet() {
		display = Display.getDisplay(this);// 设置当前屏幕
		textUrl = new TextBox("INPUT URL", "http://", 128, TextField.URL);// 输入url

		list = new List("The Picture List", Choice.IMPLICIT);
		// 连接等待画面
		wc = new WaitCanvas();
		wc.addCommand(wait_exitCmd);
		wc.setCommandListener(this);

		// 增加相应的命令
		textUrl.addCommand(input_openUrlCmd);
		textUrl.addCommand(input_exitCmd);
		textUrl.setCommandListener(this);
		list.addCommand(backCommand);
		list.addCommand(deleteCommand);
		list.setCommandListener(this);
		snapshot = new SnapShot();// 新建实例
	}

	protected void startApp() {

		display.setCurrent(textUrl);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	private void loadUrl(String url) {
		mySource = new CSource();
		myCanvas = new CImageCanvas();
		dispThread = new Thread(myCanvas);

		mySource.setUrl(url);
		mySource.display = display;
		mySource.setCanvas(myCanvas);
		// All links are set before either thread starts, since the source shows myCanvas on
		// connecting and the canvas reads mySource.img when woken.
		myCanvas.setSource(mySource);
		myCanvas.addCommand(make_snapCmd);
		myCanvas.addCommand(show_snapCmd);
		myCanvas.addCommand(wait_exitCmd);
		myCanvas.setCommandListener(this);

		display.setCurrent(wc);
		wc.startTimer();
		dispThread.start();
		mySource.start();
	}

	private String checkUrl(String url) {
		int iStart = 0;
		int iEnd = 0;
		boolean bFindHttp = false;
		for (iStart = 0; iStart < url.length(); iStart++) {
			char x = url.charAt(iStart);
			if ((x == 'h' || x == 'H') && iStart < url.length() - 1) {
				char next = url.charAt(iStart + 1);
				if (next == 't' || next == 'T') {
					bFindHttp = true;
					break;
				}
			}

		}

		for (iEnd = iStart; iEnd < url.length(); iEnd++) {
			char x = url.charAt(iEnd);
			if (x == ' ') {
				break;
			}
		}

		if (bFindHttp) {
			return url.substring(iStart, iEnd);

		}
		return url.substring(0, iEnd);
	}

	public void setCurrent(Displayable displayable) {
		display.setCurrent(displayable);
	}

	//停止图片画图及线程
	public void stopDrawImage() {
		try {

			if (mySource != null) {
				if (mySource.isAlive()) {
					mySource.stopSource();
					mySource.join();
				}

				if (dispThread == null || myCanvas == null)
					return;

				if (dispThread.isAlive()) {
					myCanvas.stop();
					dispThread.join();
				}
			}
		} catch (InterruptedException ie) {
		}

	}

	//发出图片画图通知
	public void notifyDrawImage() {
		try {

			if (mySource != null && mySource.isAlive()) {
				synchronized (mySource) {
					mySource.notify();
				}
				if (dispThread == null || myCanvas == null)
					return;

				if (dispThread.isAlive() && myCanvas.isShown()) {
					synchronized (dispThread) {
						dispThread.notify();
					}
					synchronized (myCanvas) {
						myCanvas.notify();
					}
				}
			}
		} catch (Exception ie) {
			ie.printStackTrace();
		}

	}

	// 重新绘画选择的图片
	public void reShowImage(final String path) {
		Thread playThread = new Thread() {
			public void run() {
				try {
					FileConnection fc = (FileConnection) Connector.open(path);
					if (!fc.exists()) {
						fc.close();
						fc = null;
						return;
					}
					if (path.endsWith("png")) {
						byte[] buffer = new byte[(int) fc.fileSize()];
						DataInputStream is = fc.openDataInputStream();
						is.readFully(buffer);
						Image img = Image.createImage(buffer, 0, buffer.length);
						Form form = new Form("Playback Image");
						form.append(img);
						form.addCommand(new Command("Back", Command.BACK, 1));
						form.setCommandListener(MobileViewerMIDlet.this);
						is.close();
						fc.close();
						fc = null;
						setCurrent(form);
						return;
					}
					fc.close();
					fc = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		};
		playThread.start();

	}

	public void commandAction(Command c, Displayable d) {
		if (c == wait_exitCmd) {
			try {
				//画图停止及线程
				if (mySource != null) {
					if (mySource.isAlive()) {
						mySource.stopSource();
						mySource.join();
					}

					if (dispThread != null && myCanvas != null
							&& dispThread.isAlive()) {
						myCanvas.stop();
						dispThread.join();
					}
				}

			} catch (InterruptedException ie) {
			}
			destroyApp(false);
			notifyDestroyed();
		}
		//输入url处理
		else if (c == input_openUrlCmd) {
			String theUrl = checkUrl(textUrl.getString()) + "snapshot.html";
			loadUrl(theUrl);
		}
		//退出程序
		else if (c == input_exitCmd) {
			destroyApp(false);
			notifyDestroyed();
		}
		//截图，线程
		else if (c == make_snapCmd) {
			if (mySource.sdata != null)// 未收到图片时不截图
				snapshot.createPic(mySource.sdata);//调用createPic方法创建图片
		}
		//调用showpath以路径形式显示在屏幕上
		else if (c == show_snapCmd) {
			snapshot.showPath(mobileRoot, list);//以路径形式显示在屏幕上
			setCurrent(list);//设置当前
		}
		//list的选择处理
		else if (c == List.SELECT_COMMAND) {
			String url = list.getString(list.getSelectedIndex());
			String temp = "";

			String currentDir = "file:///root1/";
			String photoDir = System.getProperty(mobileRoot);
			if (photoDir != null) {
				currentDir = photoDir;
			}
			if (url.equals("..")) {
				int i = currentDir.lastIndexOf('/', currentDir.length() - 2);
				temp = currentDir.substring(0, i + 1);
			}//如果是上级目录，则把当前目录转到上级目录。
			else {
				temp = currentDir + url;
			}

			if (temp.endsWith("png"))//如果文件名以png结尾，则调用reShowImage进行回放。
				reShowImage(temp);

		}
		//显示按钮操作
		else if (c.getCommandType() == Command.BACK) {
			snapshot.showPath(mobileRoot, list);
			setCurrent(list);
		}
		//退回按钮操作
		else if (c == backCommand) {
			notifyDrawImage();
			setCurrent(myCanvas);
		}
		//删除按钮操作
		else if (c == deleteCommand && list.size() > 0) {
			String url = list.getString(list.getSelectedIndex());
			String photoDir = System.getProperty(mobileRoot);
			if (photoDir != null) {
				currentDir = photoDir;
			} else {
				currentDir = "file:///root1/";
			}
			String fileName = currentDir + url;
			if (!url.endsWith("/")) {
				snapshot.deleteFile(fileName);//删除选择的文件
			}
			snapshot.showPath(mobileRoot, list);//显示创建好的图片
			setCurrent(list);
		}
	}

}
