/*
 * Runs the wallpaper program inside the test JVM against a local HTTP image server started as a
 * separate java process, which start() points it at through system properties before calling
 * Wallpaper.main on a daemon thread. The tests act on the live Swing window through find(),
 * button() and menuItem(), and close each dialog with answer(). They check results by polling
 * files with await(); the file named by USER32_WALLPAPER is deleted and watched for reappearing as
 * the sign that a wallpaper was set. Test 1 finds tagsField and intervalField and later tests
 * reuse them, so the order annotations carry state.
 */
package net.zalvaza.unsplashwallpaper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the program once, as the README does, and uses it as a person would: through its window,
 * its dialogs and the files it leaves. The tests run in order, each on the state the last left.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WallpaperTest {

	/**
	 * Paths.get throws NullPointerException when the environment variable is unset, so the class
	 * cannot even be built without it.
	 */
	private final Path record = Paths.get(System.getenv("USER32_WALLPAPER"));
	private String home;
	private Path sourceLog;
	private Process source;
	private JTextArea tagsField;
	private JTextArea intervalField;

	@BeforeAll
	void start() throws Exception {
		// One temporary directory per run holds both the program's files and the server log, so
		// runs never share a config.
		Path dir = Files.createTempDirectory("wallpaper");
		// The program's paths are Windows-style, so its files land beside user.home, in dir.
		home = dir.resolve("home").toString();
		sourceLog = dir.resolve("source.log");
		// Any free loopback port works; the server process is told the number as its only
		// argument.
		int port = freePort();
		source = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/unsplash/UnsplashSource.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(sourceLog.toFile()).start();
		await(30000, () -> read(sourceLog).contains("127.0.0.1"));
		// Both properties and the config file must exist before main runs, or the program would
		// start with other paths, another server or default settings.
		System.setProperty("user.home", home);
		System.setProperty("unsplash.source", "http://127.0.0.1:" + port);
		Files.write(file("\\UnsplashWallpaper\\UnsplashWallpaper.cfg"), "nature,water\n3\n".getBytes(UTF_8));
		// Clearing the record first means every later check for it sees a write made by this run.
		Files.deleteIfExists(record);
		Thread program = new Thread(() -> Wallpaper.main(new String[0]));
		// A daemon thread keeps the program from holding the JVM open after the last test.
		program.setDaemon(true);
		program.start();
	}

	@AfterAll
	void stop() {
		source.destroy();
	}

	@Test
	@Order(1)
	void startLoadsTheConfigAndShowsTheWindowWithoutATray() {
		// No system tray is expected here, so the first dialog the program shows is this warning,
		// and it must be answered before the window appears.
		assertEquals("Unsupported system tray", answer(JOptionPane.OK_OPTION));
		await(5000, () -> frame().isShowing());
		tagsField = find(frame(), JTextArea.class, field -> field.getText().equals("nature,water"));
		intervalField = find(frame(), JTextArea.class, field -> field.getText().equals("3"));
		assertNotNull(tagsField);
		assertNotNull(intervalField);
		assertEquals("nature,water\n3\n", read(file("\\UnsplashWallpaper\\UnsplashWallpaper.cfg")));
	}

	@Test
	@Order(2)
	void timedChangeSetsAnImageOfTheScreenSizeThenAnother() throws IOException {
		Path download = file("\\UnsplashWallpaper\\UnsplashDownload.jpg");
		// The interval is 3 s, so 15 s leaves room for startup and the first download to finish.
		await(15000, () -> read(record).equals(download.toString()));
		byte[] first = Files.readAllBytes(download);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(screen, size(download));
		assertTrue(read(sourceLog).contains("random " + screen.width + "x" + screen.height + " tags nature,water"));
		// Each server reply has a new colour, so changed bytes prove a second, timed download
		// replaced the first.
		await(15000, () -> !Arrays.equals(first, bytes(download)));
	}

	@Test
	@Order(3)
	void resolutionFieldSetsTheNextDownloadSize() {
		// The resolution field is the one whose text looks like digits, an x and digits, such as
		// 1920x1080.
		JTextArea field = find(frame(), JTextArea.class, area -> area.getText().matches("\\d+x\\d+"));
		onEdt(() -> {
			field.requestFocusInWindow();
			field.setText("640 x 480");
		});
		// Focus has to land on the field before it is moved to tagsField, so that the field really
		// loses focus with the new text in it.
		await(5000, field::isFocusOwner);
		onEdt(() -> tagsField.requestFocusInWindow());
		// The text had spaces, 640 x 480, yet the next image is expected at exactly 640 by 480.
		await(15000, () -> new Dimension(640, 480).equals(size(file("\\UnsplashWallpaper\\UnsplashDownload.jpg"))));
	}

	@Test
	@Order(4)
	void saveSettingsWritesTheConfigAndRefusesShortIntervals() {
		Path config = file("\\UnsplashWallpaper\\UnsplashWallpaper.cfg");
		onEdt(() -> intervalField.setText("2"));
		click(menuItem("Save Settings"));
		// An interval of 2 gives a warning first, then the save still goes ahead with the interval
		// raised to 10.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("the time must be greator than 2"));
		assertEquals("Saved", answer(JOptionPane.OK_OPTION));
		assertEquals("10", intervalField.getText());
		assertEquals("nature,water\n10\n", read(config));

		onEdt(() -> {
			intervalField.setText("3");
			// The config keeps the tags on one line, so the line break becomes a comma too.
			tagsField.setText("a , b\nc");
		});
		click(menuItem("Save Settings"));
		assertEquals("Saved", answer(JOptionPane.OK_OPTION));
		assertEquals("a,b,c\n3\n", read(config));
	}

	@Test
	@Order(5)
	void skipCurrentSetsTheWallpaperAtOnce() throws Exception {
		awaitNewWallpaper();
		// Skip waits out the change under way, with its 2 s pause; the loop sets the next one only
		// after that pause and the 3 s interval.
		Thread.sleep(2500);
		// Deleting the record just before the click means only the skip, not the timed loop, can
		// recreate it within 1.5 s.
		Files.delete(record);
		click(button("Skip<br/>Current"));
		await(1500, () -> Files.exists(record));
	}

	@Test
	@Order(6)
	void saveCurrentCopiesTheImageToTheDesktop() throws IOException {
		awaitNewWallpaper();
		Path download = file("\\UnsplashWallpaper\\UnsplashDownload.jpg");
		byte[] current = Files.readAllBytes(download);
		AbstractButton save = button("Save<br/>Current");
		click(save);
		await(5000, () -> Arrays.equals(current, bytes(file("\\Desktop\\SavedImage0.jpg"))));
		click(save);
		await(5000, () -> Arrays.equals(current, bytes(file("\\Desktop\\SavedImage1.jpg"))));

		// An empty SavedImage2.jpg already in place pushes the third save onto another name,
		// SavedImage22.jpg, after a warning dialog.
		Files.write(file("\\Desktop\\SavedImage2.jpg"), new byte[0]);
		click(save);
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Image was able to save with an exception"));
		assertArrayEquals(current, bytes(file("\\Desktop\\SavedImage22.jpg")));

		// With the download gone there is nothing to copy, so the save reports failure.
		Files.delete(download);
		click(save);
		assertEquals("Saving failed", answer(JOptionPane.OK_OPTION));
	}

	@Test
	@Order(7)
	void pauseHoldsTheWallpaperUntilUnpaused() throws Exception {
		AbstractButton pause = button("Pause");
		click(pause);
		await(5000, () -> pause.getText().equals("Unpause"));
		// A download already under way may still set its image.
		Thread.sleep(1000);
		Files.deleteIfExists(record);
		// Six seconds spans two 3 s intervals, long enough for an unpaused loop to set a
		// wallpaper.
		Thread.sleep(6000);
		assertFalse(Files.exists(record));
		click(pause);
		await(5000, () -> pause.getText().equals("Pause"));
		await(5000, () -> Files.exists(record));
	}

	@Test
	@Order(8)
	void failedDownloadShowsItsMessage() throws IOException {
		String running = System.getProperty("unsplash.source");
		// A port just freed has nothing listening on it, so the next timed download fails to
		// connect; the old address is put back even if no dialog comes.
		System.setProperty("unsplash.source", "http://127.0.0.1:" + freePort());
		try {
			assertEquals("Unsplash/Location error : Check Console", answer(JOptionPane.OK_OPTION));
		} finally {
			System.setProperty("unsplash.source", running);
		}
	}

	@Test
	@Order(9)
	void exitAnsweredNoKeepsTheProgramRunning() {
		click(menuItem("Exit"));
		assertTrue(answer(JOptionPane.NO_OPTION).startsWith("Are you sure you want to exit?"));
		awaitNewWallpaper();
	}

	@Test
	@Order(10)
	void creditsAndHelpShowTheirMessages() {
		click(menuItem("Credit"));
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Coded by"));
		click(menuItem("Help"));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("located at " + home + "\\UnsplashWallpaper"));
	}

	@Test
	@Order(11)
	void closingTheWindowHidesIt() {
		// The event is dispatched synchronously on the event thread, so the window's close
		// handling has run by the time visibility is checked.
		onEdt(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING)));
		assertFalse(frame().isVisible());
		// The program keeps changing wallpapers with its window hidden.
		awaitNewWallpaper();
	}

	/**
	 * The path is pasted onto home unchanged, so with home at /tmp/wallpaper1/home, file of
	 * \Desktop\SavedImage0.jpg is the single file name home\Desktop\SavedImage0.jpg in the
	 * temporary directory.
	 */
	private Path file(String windowsPath) {
		return Paths.get(home + windowsPath);
	}

	private void awaitNewWallpaper() {
		try {
			Files.deleteIfExists(record);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		await(15000, () -> Files.exists(record));
	}

	/** Waits for the dialog that JOptionPane shows, closes it with the given answer and returns its message. */
	private static String answer(int option) {
		// A one-element array lets the polling lambda keep the pane it found.
		JOptionPane[] pane = new JOptionPane[1];
		await(15000, () -> {
			for (Window window : Window.getWindows()) {
				if (pane[0] == null && window.isShowing()) {
					// Only the first showing window that holds a pane is taken, so one dialog must
					// be answered before the next is awaited.
					pane[0] = find(window, JOptionPane.class, found -> true);
				}
			}
			return pane[0] != null;
		});
		// Setting the value is what closes a dialog built by JOptionPane, just as pressing that
		// button would.
		onEdt(() -> pane[0].setValue(option));
		await(5000, () -> !pane[0].isShowing());
		// String.valueOf turns a null message into the text null instead of throwing.
		return String.valueOf(pane[0].getMessage());
	}

	private static Frame frame() {
		// Frame.getFrames also lists hidden frames, so this still finds the window after it is
		// closed.
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().startsWith("Unsplash Wallpaper")) {
				return frame;
			}
		}
		throw new AssertionError("no window");
	}

	private static AbstractButton button(String text) {
		return find(frame(), AbstractButton.class, button -> button.getText().contains(text));
	}

	private static AbstractButton menuItem(String text) {
		JMenuBar bar = ((JFrame) frame()).getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			for (Component item : bar.getMenu(i).getMenuComponents()) {
				// Every component in each menu is cast to AbstractButton, so the menus must hold
				// only buttons.
				if (((AbstractButton) item).getText().equals(text)) {
					return (AbstractButton) item;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * The search is depth first in component order and skips root itself; it returns null when
	 * nothing matches, which callers turn into a failed assertion.
	 */
	private static <T> T find(Container root, Class<T> type, Predicate<T> match) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A click runs on the event thread and may open a dialog there, so it is not waited for. */
	private static void click(AbstractButton button) {
		assertNotNull(button);
		SwingUtilities.invokeLater(button::doClick);
	}

	private static void onEdt(Runnable action) {
		try {
			// invokeAndWait waits for the action; it must be called from the test thread, never
			// from the event thread.
			SwingUtilities.invokeAndWait(action);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void await(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so a condition already true never
			// fails even at zero millis.
			if (System.currentTimeMillis() > end) {
				fail("not within " + millis + " ms");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system choose; the port is closed again on return, so it is free
		// at that moment but not reserved.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static byte[] bytes(Path path) {
		try {
			return Files.readAllBytes(path);
		} catch (IOException e) {
			// A missing or unreadable file reads as empty, so polling can start before the file
			// exists and never throws.
			return new byte[0];
		}
	}

	private static String read(Path path) {
		return new String(bytes(path), UTF_8);
	}

	private static Dimension size(Path image) {
		try {
			BufferedImage read = ImageIO.read(image.toFile());
			// ImageIO.read gives null for a file that is not a readable image, and this returns
			// null then too, which fails any size comparison.
			return read == null ? null : new Dimension(read.getWidth(), read.getHeight());
		} catch (IOException e) {
			return null;
		}
	}
}
