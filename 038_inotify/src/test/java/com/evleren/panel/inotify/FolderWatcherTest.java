/*
 * Checks FolderWatcher against real folders through the native inotify library. A recording
 * listener turns each callback into a line such as "added box/msg.txt" on a blocking queue, and
 * the tests read those lines in order. It covers the file-name filter, a rename inside one folder,
 * a move between two watched folders, and silence after removeWatcher.
 */
package com.evleren.panel.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderWatcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Thread-safe because the watcher's callbacks may come from a thread other than the test's.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	private final FolderWatchAdapter recorder = new FolderWatchAdapter() {
		@Override
		public void fileAdded(String folderName, String fileName) {
			// new File(folderName).getName() keeps only the last path segment, so the temporary
			// folder's parent path does not enter the line.
			events.add("added " + new File(folderName).getName() + "/" + fileName);
		}

		@Override
		public void fileRemoved(String folderName, String fileName) {
			events.add("removed " + new File(folderName).getName() + "/" + fileName);
		}

		@Override
		public void fileRenamed(String folderName, String oldFileName, String newFileName) {
			events.add("renamed " + new File(folderName).getName() + "/" + oldFileName + " " + newFileName);
		}
	};

	@BeforeClass
	public static void nativeLibraryServed() {
		// jnotify ships its inotify library for x86 Linux only
		assumeTrue(System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64"));
		// Runs once per class, after the platform check; a failed assumption skips every test
		// before initialize is called.
		FolderWatcher.initialize();
	}

	private String next() throws InterruptedException {
		// Gives null after five seconds with no event, which makes the next assertEquals fail
		// rather than hang.
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void reportsAddRenameAndRemoveOfFilteredFiles() throws Exception {
		Path dir = tmp.newFolder("box").toPath();
		// Only files ending in ".txt" should be reported; -1 means the watch could not be added.
		int wd = FolderWatcher.addWatcher(dir.toString(), ".txt", recorder);
		assertNotEquals(-1, wd);

		// skip.wav is created first, so the next event being msg.txt shows the filter dropped it.
		Files.createFile(dir.resolve("skip.wav"));
		Files.createFile(dir.resolve("msg.txt"));
		assertEquals("added box/msg.txt", next());
		Files.move(dir.resolve("msg.txt"), dir.resolve("old.txt"));
		// A move inside one watched folder is one renamed event with old and new names.
		assertEquals("renamed box/msg.txt old.txt", next());
		Files.delete(dir.resolve("old.txt"));
		assertEquals("removed box/old.txt", next());

		FolderWatcher.removeWatcher(wd);
		Files.createFile(dir.resolve("late.txt"));
		// After removeWatcher, no event may arrive within 500 ms.
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void moveBetweenWatchedFoldersIsRemoveThenAdd() throws Exception {
		Path inbox = tmp.newFolder("INBOX").toPath();
		Path old = tmp.newFolder("Old").toPath();
		// A null filter reports every file in the folder.
		int wdInbox = FolderWatcher.addWatcher(inbox.toString(), null, recorder);
		int wdOld = FolderWatcher.addWatcher(old.toString(), null, recorder);
		Files.createFile(inbox.resolve("msg0001.txt"));
		assertEquals("added INBOX/msg0001.txt", next());

		// A move across two watched folders is reported as a removal from the source, then an
		// addition to the target, not as a rename.
		Files.move(inbox.resolve("msg0001.txt"), old.resolve("msg0000.txt"));
		assertEquals("removed INBOX/msg0001.txt", next());
		assertEquals("added Old/msg0000.txt", next());
		FolderWatcher.removeWatcher(wdInbox);
		FolderWatcher.removeWatcher(wdOld);
	}
}
