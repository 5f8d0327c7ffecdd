/*
 * Drives the viewer MIDlet end to end inside a headless MicroEmulator, against a separate local
 * HTTP process that streams picture frames, and checks its screens, threads and saved files. Class
 * setup writes two PNGs of different sizes, picks a free port, starts the server process and
 * copies each line it prints into requests, so tests can wait for startup and count answered
 * requests. Each test empties the emulated file root, starts a fresh MIDlet, drives it with press
 * or direct commandAction calls, and polls with await because the MIDlet reacts on its own
 * threads; stopDrawImage runs after every test.
 */
package com.jalviria.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a screen and fires its commands as the soft keys do. */
public class MobileViewerMIDletTest {

	/**
	 * The emulator's file root, where snapshots are expected to appear and where the list tests
	 * put their files; it is emptied before each test so counts and names start from nothing.
	 */
	private static final File ROOT1 = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
	/**
	 * The sizes differ (20x10 and 30x15), so an image's dimensions tell which file was shown; the
	 * server sorts its folder by name, so a.png is sent first.
	 */
	private static final File[] PICTURES = { new File("target/pictures/a.png"), new File("target/pictures/b.png") };
	/**
	 * Holds the startup line and then one line per request, ending in its status code;
	 * copy-on-write because the reader thread appends while tests stream over it.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static Process server;
	private static int port;

	private MobileViewerMIDlet midlet;

	@BeforeClass
	public static void startServer() throws Exception {
		PICTURES[0].getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", PICTURES[0]);
		ImageIO.write(new BufferedImage(30, 15, BufferedImage.TYPE_INT_RGB), "png", PICTURES[1]);
		// Port 0 makes the OS pick a free port; the socket is closed at once so the server process
		// can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the server's source file directly with this JDK's launcher, serving the pictures
		// folder; stderr is merged so a failure also shows up in requests.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SnapshotServer.java",
				PICTURES[0].getParent(), String.valueOf(port)).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Drains the process output so a full pipe cannot stall the server; as a daemon it never
		// keeps the JVM alive.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					requests.add(line);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The server prints its first line only after server.start(), so any line means it is
		// listening.
		await("the snapshot server starts", () -> !requests.isEmpty());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startMIDlet() {
		ROOT1.mkdirs();
		// mkdirs above keeps listFiles from returning null on the first run; only direct entries
		// are deleted.
		for (File f : ROOT1.listFiles())
			f.delete();
		// The system class loader puts the MIDlet in the test's own classes, which the cast below
		// and the reflective field reads rely on.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.jalviria.viewer.MobileViewerMIDlet" });
		midlet = (MobileViewerMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void stopThreads() {
		midlet.stopDrawImage();
	}

	@Test
	public void startShowsUrlBoxAndExitDestroys() throws Exception {
		await("INPUT URL", () -> current() instanceof TextBox);
		assertEquals("INPUT URL", current().getTitle());
		assertEquals("http://", ((TextBox) current()).getString());
		press("Exit");
		assertDestroyed();
	}

	@Test
	public void openCutsUrlAndShowsServedPictures() throws Exception {
		CSource source = open("go to http://127.0.0.1:" + port + "/ now");
		assertEquals("http://127.0.0.1:" + port + "/snapshot.html", source.URL);
		// The server rotates its pictures, so the last frame must equal exactly one of the files,
		// whose size is then compared with the decoded image.
		int served = indexOf(source.sdata);
		assertTrue("a served picture", served >= 0);
		BufferedImage picture = ImageIO.read(PICTURES[served]);
		assertEquals(picture.getWidth(), source.img.getWidth());
		assertEquals(picture.getHeight(), source.img.getHeight());
	}

	@Test
	public void wrongPathKeepsWaitingAndRetriesThenExitEndsThreads() throws Exception {
		await("INPUT URL", () -> current() instanceof TextBox);
		((TextBox) current()).setString("http://127.0.0.1:" + port + "/?");
		press("Open");
		await("the wait screen", () -> current() instanceof WaitCanvas);
		// Two 404 lines prove the MIDlet retried instead of giving up, and the next line checks
		// that it is still waiting.
		await("two refused requests", () -> requests.stream().filter(line -> line.endsWith(" 404")).count() >= 2);
		assertTrue(current() instanceof WaitCanvas);
		// Both threads are captured before Exit and checked as soon as press returns, so Exit must
		// have ended them before returning.
		Thread source = (Thread) field("mySource");
		Thread drawing = (Thread) field("dispThread");
		press("Exit");
		assertFalse(source.isAlive());
		assertFalse(drawing.isAlive());
		assertDestroyed();
	}

	@Test(timeout = 20000)
	public void stopBetweenLoopCheckAndWaitStillEndsDrawingThread() throws Exception {
		CSource source = open("http://127.0.0.1:" + port + "/");
		CImageCanvas canvas = (CImageCanvas) current();
		Thread drawing = (Thread) field("dispThread");
		source.stopSource();
		source.join();
		// Recreates a narrow interleaving: the test wakes the drawing thread, then holds the
		// canvas monitor until that thread is seen blocked inside a CImageCanvas method, and calls
		// stop right then; the thread must notice the stop once it gets the monitor instead of
		// waiting forever, and the 20 s timeout fails the test if it hangs.
		for (boolean stopped = false; !stopped;) {
			synchronized (canvas) {
				canvas.notify();
			}
			synchronized (canvas) {
				// While the test holds the monitor, the drawing thread can't get past it, so the
				// spin ends once the thread blocks or waits.
				while (drawing.getState() == Thread.State.RUNNABLE)
					Thread.yield();
				// blocked on entering the monitor, past its loop check and before its wait
				if (drawing.getState() == Thread.State.BLOCKED
						&& drawing.getStackTrace()[0].getClassName().equals(CImageCanvas.class.getName())) {
					canvas.stop();
					stopped = true;
				}
			}
		}
		// A bounded join lets a thread stuck in wait fail the assertion instead of hanging the
		// test.
		drawing.join(5000);
		assertFalse(drawing.isAlive());
	}

	@Test
	public void snapShotSavesCurrentPicture() throws Exception {
		CSource source = open("http://127.0.0.1:" + port + "/");
		byte[] shown;
		// sdata is read and SnapShot is fired under the screen's monitor, so the bytes kept here
		// are expected to match the bytes saved.
		synchronized (current()) {
			shown = source.sdata;
			press("SnapShot");
		}
		await("a saved picture", () -> ROOT1.list().length == 1);
		File saved = ROOT1.listFiles()[0];
		assertTrue(saved.getName(), saved.getName().matches("\\d+\\.png"));
		// The file can exist before it is fully written, so the length is awaited before the
		// contents are compared.
		await("its bytes", () -> saved.length() == shown.length);
		assertArrayEquals(shown, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void showRecordListsSavedPicturesWithIcons() throws Exception {
		javax.microedition.lcdui.List list = showRecord();
		assertEquals("The Picture List", list.getTitle());
		// Two files plus a ".." entry; a set ignores the list's order.
		assertEquals(new HashSet<String>(Arrays.asList("1.png", "2.png", "..")), names(list));
		for (int i = 0; i < 3; i++)
			assertNotNull(list.getImage(i));
	}

	@Test
	public void playbackShowsPictureAndBackRefreshesList() throws Exception {
		javax.microedition.lcdui.List list = showRecord();
		select(list, "2.png");
		// Selecting a List entry sends SELECT_COMMAND, so it is called directly, as the select key
		// would.
		midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
		await("Playback Image", () -> current() instanceof Form);
		Form form = (Form) current();
		assertEquals("Playback Image", form.getTitle());
		Image shown = ((ImageItem) form.get(0)).getImage();
		// 30x15 is b.png, copied as 2.png, so the form shows the selected file.
		assertEquals(30, shown.getWidth());
		assertEquals(15, shown.getHeight());
		// A file added while the form is shown must appear after Back, so Back has to read the
		// folder again.
		Files.copy(PICTURES[0].toPath(), new File(ROOT1, "3.png").toPath());
		press("Back");
		await("the list", () -> current() == list);
		await("the refreshed list", () -> names(list).contains("3.png"));
	}

	@Test
	public void deleteRemovesSelectedFile() throws Exception {
		javax.microedition.lcdui.List list = showRecord();
		select(list, "1.png");
		press("Delete");
		await("the refreshed list", () -> names(list).equals(new HashSet<String>(Arrays.asList("2.png", ".."))));
		assertFalse(new File(ROOT1, "1.png").exists());
	}

	@Test
	public void backShowsLiveViewStillStreaming() throws Exception {
		CSource source = open("http://127.0.0.1:" + port + "/");
		Displayable live = current();
		press("ShowRecord");
		await("The Picture List", () -> current() instanceof javax.microedition.lcdui.List);
		press("Back");
		await("the live view", () -> current() == live);
		byte[] before = source.sdata;
		// Compares references: a new array means a new frame arrived after returning to the live
		// view.
		await("a new picture", () -> source.sdata != before);
	}

	private CSource open(String url) throws Exception {
		await("INPUT URL", () -> current() instanceof TextBox);
		((TextBox) current()).setString(url);
		press("Open");
		await("the live view", () -> current() instanceof CImageCanvas);
		CSource source = ((CImageCanvas) current()).mySource;
		await("a picture", () -> source.img != null);
		return source;
	}

	private javax.microedition.lcdui.List showRecord() throws Exception {
		Files.copy(PICTURES[0].toPath(), new File(ROOT1, "1.png").toPath());
		Files.copy(PICTURES[1].toPath(), new File(ROOT1, "2.png").toPath());
		open("http://127.0.0.1:" + port + "/");
		press("ShowRecord");
		await("The Picture List", () -> current() instanceof javax.microedition.lcdui.List);
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
		// The list may fill after it is shown; 3 is the two files plus "..".
		await("the list", () -> list.size() == 3);
		return list;
	}

	private static Set<String> names(javax.microedition.lcdui.List list) {
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < list.size(); i++)
			names.add(list.getString(i));
		return names;
	}

	private static void select(javax.microedition.lcdui.List list, String name) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(name))
				list.setSelectedIndex(i, true);
	}

	private Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Fires the command with this label on the current screen, as its soft key does. */
	private void press(String label) throws Exception {
		Displayable screen = current();
		// getCommands is not public, so reflection reads the screen's commands; the first label
		// that matches is used.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (java.util.Vector<?>) commands.invoke(screen))
			if (((Command) c).getLabel().equals(label)) {
				midlet.commandAction((Command) c, screen);
				return;
			}
		throw new AssertionError("no " + label + " on " + screen.getTitle());
	}

	private Object field(String name) throws Exception {
		Field f = MobileViewerMIDlet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet);
	}

	private void assertDestroyed() throws Exception {
		// The MIDlet counts as destroyed once the emulator stops reporting it as current.
		await("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	private static int indexOf(byte[] data) throws IOException {
		for (int i = 0; i < PICTURES.length; i++)
			if (Arrays.equals(Files.readAllBytes(PICTURES[i].toPath()), data))
				return i;
		return -1;
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Checks the condition before the first sleep, then every 50 ms for up to 20 s, failing
		// with the message what.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50))
			assertTrue(what, System.currentTimeMillis() < end);
	}
}
