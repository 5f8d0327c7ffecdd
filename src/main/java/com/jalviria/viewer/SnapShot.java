/*
 * Performs the file work behind the snapshot commands, each on its own thread: createPic writes a
 * frame's bytes to a new file in the photo directory, deleteFile removes a file and waits for
 * that, and showPath fills a caller's List with the directory's entries. The photo directory is
 * the fileconn.dir.photos system property, or ROOT when that property is absent. The static icons
 * loaded by the constructor mark directory and file entries in those lists.
 */
package com.jalviria.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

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

public class SnapShot extends Thread implements CommandListener {

	private Display display = null;
	private List list = null;
	/**
	 * Reloaded by every constructor call; if loading fails they keep their earlier value, possibly
	 * null, and entries are then appended without an icon.
	 */
	static Image dirImg = null;
	static Image fileImg = null;
	public static final char SEP = '/';// 路径分隔符
	public static final String ROOT = "file:///root1/";// 存入的目录,用当前目录来存储
	public static final String PHOTOS_PROPERTY = "fileconn.dir.photos"; // 将手机自动存储的地址设置为存储地址

	String currentDir = "";
	// 按钮
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command captureCommand = new Command("new picture", Command.OK, 0);
	private Command deleteCommand = new Command("delete", Command.OK, 1);

	public SnapShot() {

		// display is null here because its initializer has already run, so every construction
		// reloads the shared icons and builds this class's own list.
		if (display == null) {
			try {

				dirImg = Image.createImage("/dir.png");
				fileImg = Image.createImage("/file.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			list = new List("favorite", Choice.IMPLICIT);
			list.addCommand(exitCommand);
			list.addCommand(deleteCommand);
			list.setCommandListener(this);
		}
	}

	public void setCurrent(Displayable displayable) {
		display.setCurrent(displayable);// 显示当前
	}

	public void setShowPath() {
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			;
		} else if (command == List.SELECT_COMMAND) {
			String url = list.getString(list.getSelectedIndex());

			String temp = "";
			if (url.equals("..")) {
				int i = currentDir.lastIndexOf('/', currentDir.length() - 2);
				temp = currentDir.substring(0, i + 1);
			} else {
				temp = currentDir + url;
			}

		} else if (command.getCommandType() == Command.BACK) {

			if (displayable instanceof Form) {
				int index = currentDir.lastIndexOf(SEP);
				currentDir = currentDir.substring(0, index + 1);
			}

		} else if (command == deleteCommand) {
			String url = list.getString(list.getSelectedIndex());
			if (!url.endsWith("/")) {
			}
		}
	}

	//删除选中的文件
	public void deleteFile(final String fileName) {
		Thread deleteThread = new Thread() {
			public void run() {
				try {
					FileConnection fc = (FileConnection) Connector
							.open(fileName);
					// A missing file is skipped without deleting; IOExceptions are printed and the
					// thread ends.
					if (!fc.exists()) {
						return;
					}
					fc.delete();
					fc.close();
					fc = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		};
		deleteThread.start();
		try {
			deleteThread.join();// 删除完成后才刷新列表
		} catch (InterruptedException ie) {
		}
	}

	//创建图片
	public void createPic(final byte[] data) {
		Thread thread = new Thread() {
			public void run() {
				FileConnection fc = null;
				try {

					String p = System.getProperty(PHOTOS_PROPERTY);
					if (p == null) {
						p = ROOT;//未取得系统图片目录时使用ROOT
					}
					fc = (FileConnection) Connector.open(p
							+ (new java.util.Date()).getTime() + ".png");// p以SEP结尾
					if (!fc.exists()) {
						fc.create();
						OutputStream os = fc.openOutputStream();
						//写入图片数据
						os.write(data);
						os.close();
						fc.close();
						fc = null;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		};
		thread.start();
	}

	//显示图片
	public void showPath(final String path, final List list) {

		Thread listthread = new Thread() {
			public void run() {
				try {
					String photoDir = System.getProperty(PHOTOS_PROPERTY);
					if (photoDir == null) {
						photoDir = ROOT;
					}

					// Opened from the property or ROOT; the path argument is consulted only when
					// that location is not a directory.
					FileConnection fc = (FileConnection) Connector.open(photoDir);

					if (!fc.exists()) {
						fc.close();
						fc = null;
						return;
					}

					if (fc.isDirectory()) {
						// Clearing first makes repeated calls show only the current entries; names
						// ending in '/' are directories and get dirImg.
						list.deleteAll();// 删除列表中所有的元素
						Enumeration sub = fc.list();
						while (sub.hasMoreElements()) {
							String p = (String) sub.nextElement();
							boolean fd = p.endsWith("/");
							list.append(p, fd ? dirImg : fileImg);// 加入图片
						}

						String url = list.size() == 0 ? "" : list.getString(list
								.getSelectedIndex());// 获取选择文件名称,空目录时为空
						if (photoDir == null) {
							currentDir = PHOTOS_PROPERTY + url;
							if (!currentDir.equals(PHOTOS_PROPERTY))
								list.append("..", dirImg);

						} else {
							// An empty directory leaves currentDir equal to ROOT with no ".."
							// entry; otherwise currentDir becomes ROOT plus the selected entry's
							// name and ".." is appended at the end of the list.
							currentDir = ROOT + url;
							if (!currentDir.equals(ROOT))
								list.append("..", dirImg);
						}
					} else {
						if (path.endsWith("png")) {
							//读取文件
							byte[] buffer = new byte[(int) fc.fileSize()];
							InputStream is = fc.openInputStream();
							is.read(buffer);
							Image img = Image.createImage(buffer, 0,
									buffer.length);
							is.close();
							fc.close();
							fc = null;
							return;
						}
					}
					fc.close();
					fc = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		};
		listthread.start();

	}
}
