package com.jalviria.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a screen and fires its commands as the soft keys do. */
public class MobileViewerMIDletTest {

	private static final File ROOT1 = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");

	private MobileViewerMIDlet midlet;

	@Before
	public void startMIDlet() {
		ROOT1.mkdirs();
		for (File f : ROOT1.listFiles())
			f.delete();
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

	private Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Fires the command with this label on the current screen, as its soft key does. */
	private void press(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (java.util.Vector<?>) commands.invoke(screen))
			if (((Command) c).getLabel().equals(label)) {
				midlet.commandAction((Command) c, screen);
				return;
			}
		throw new AssertionError("no " + label + " on " + screen.getTitle());
	}

	private void assertDestroyed() throws Exception {
		await("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50))
			assertTrue(what, System.currentTimeMillis() < end);
	}
}
