/*
 * Opens a desktop window whose only content is an embedded browser showing a URL built from three
 * system properties. main sets up the display, window icon and browser, checks the host, port and
 * path properties, loads the URL, then runs the event loop until the window is closed. Error exits
 * and the normal close both go through exit, which frees the icon and display.
 */
package com.evleren.panel.launcher;

import java.io.FileNotFoundException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

//Run Shell
public class Launcher {

	private static Display display;
	private static Shell shell;
	private static Browser browser;
	private static Image shellImage;

	public static void main(String[] args) throws FileNotFoundException {

		display = new Display();
		// The icon is read from the classpath, not from the file system.
		shellImage = new Image(display, Launcher.class.getClassLoader().getResourceAsStream("images/mainico.png"));
		shell = new Shell(display);
		shell.setImage(shellImage);
		shell.setLayout(new FillLayout());
		try {
			browser = new Browser(shell, SWT.NONE);
		} catch (SWTError e) {
			System.err.println("Failed to initialize browser");
			e.printStackTrace();
			exit(1);
		}

		String host = System.getProperty("com.evleren.panel.launcher.host");
		if (host == null) {
			System.err.println("No host value given");
			exit(1);
		}
		String port = System.getProperty("com.evleren.panel.launcher.port");
		if (port == null) {
			System.err.println("No port value given");
			exit(1);
		}
		String path = System.getProperty("com.evleren.panel.launcher.path");
		if (path == null) {
			System.err.println("No path value given");
			exit(1);
		}

		String url = new StringBuilder().append("http://").append(host).append(":").append(port).append("/")
				.append(path).toString();
		System.out.println(url);
		browser.setUrl(url);

		shell.open();
		// The loop sleeps between events and ends only once the user closes the window, which
		// disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		exit(0);
	}

	public static void exit(int exitCode) {
		// The image was created on the display, so it is released before the display is disposed.
		shellImage.dispose();
		display.dispose();
		System.exit(exitCode);
	}
}
