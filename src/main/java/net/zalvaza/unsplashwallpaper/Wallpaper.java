/*
 * Changes the Windows desktop wallpaper on a timer, using random images fetched over HTTP at a
 * chosen resolution and filtered by tags. main loads the config and writes it back, builds a small
 * Swing settings window and a tray menu, then loops on its own thread. Each pass fetches and sets
 * an image, sleeps for the interval, then deletes the download so the next fetch writes a fresh
 * file. All state lives in static fields shared by that loop, the Swing event handlers and the
 * skip threads. Tags and interval reach the loop through readData and Save Settings (Ctrl+S); the
 * resolution changes when its field loses focus.
 */
package net.zalvaza.unsplashwallpaper;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class Wallpaper {

	/**
	 * Set by the Pause button on the event thread and polled by the main loop; volatile makes each
	 * change visible to the loop without locking.
	 */
	private static volatile boolean paused = false;
	private static boolean running = true;

	/**
	 * Seconds the loop sleeps between wallpapers. readData replaces it, and so does Save Settings,
	 * which turns any value of 2 or less into 10.
	 */
	private static int timeSeperator = 20;

	/**
	 * Holds the interval as text; readData writes the loaded value into it and Save Settings
	 * parses it back.
	 */
	private static JTextArea timeBetween = new JTextArea("20");
	private static JTextArea tagsIn = new JTextArea("");

	/**
	 * Size of the default screen in pixels when the class loads; on a 1920x1080 screen width is
	 * 1920 and height is 1080.
	 */
	private static Dimension screenSize = Toolkit.getDefaultToolkit()
			.getScreenSize();

	private static int width = (int) screenSize.getWidth();
	private static int height = (int) screenSize.getHeight();

	/**
	 * Width and height placed in the image request path; they start as the screen size and change
	 * only when the resolution field loses focus.
	 */
	private static int res1 = width;
	private static int res2 = height;
	/**
	 * Suffix for the next Desktop copy. It starts at 0 on each run and goes up after every save
	 * attempt, whether or not the save worked.
	 */
	private static int count = 0;
	private static JFrame frame = new JFrame("Unsplash Wallpaper : BrightMeadow");

	/**
	 * Query text for the image request, as in nature,water; it comes from line one of the config
	 * and is replaced by Save Settings.
	 */
	private static String tags = "";

	/**
	 * JNA binding to user32's SystemParametersInfo; the options select JNA's Win32 function-name
	 * and string mapping.
	 */
	public interface User32 extends Library {

		User32 INSTANCE = Native.loadLibrary("user32",
				User32.class, W32APIOptions.DEFAULT_OPTIONS);
		boolean SystemParametersInfo(int uiAction, int uiParam, String pvParam,
									 int fWinIni);

	}

	public static void main(String[] args) {
		System.out.println("Starting...");
		readData();
		// Writing right after reading creates the folder and config on a first run and rewrites
		// the file with the loaded values.
		writeData();
		frame.setSize(246,450);
		frame.setLocationRelativeTo(null);
		// Closing only hides the window, so the loop keeps running; the tray's Open Settings shows
		// the window again.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				frame.setVisible(false);
			}

		});
		// With no layout manager, every component below is placed by its own setBounds call.
		frame.setLayout(null);
		frame.setResizable(false);

		createMenuBar();

		JLabel scaleTxt = new JLabel("Set the scale EX: 1920x1080");
		// The x offset shrinks as the label text grows: the text has 27 characters, giving x = 43.
		scaleTxt.setBounds(70 - scaleTxt.getText().length(), 135, 240, 30);

		final JTextArea resolutionIn = new JTextArea(width + "x" + height);
		resolutionIn.setBounds(75, 160, 90, 50);
		resolutionIn.addFocusListener(new FocusListener() {

			// Parses text such as "1920 x 1080" by splitting on x and removing spaces, giving res1
			// = 1920 and res2 = 1080. Text with no x throws after res1 has already changed, and a
			// part that is not a number throws before its own field is set.
			public void focusLost(FocusEvent e) {
				res1 = Integer.valueOf(resolutionIn.getText().split("x" )[0]
						.replaceAll(" ", ""));
				res2 = Integer.valueOf(resolutionIn.getText().split("x" )[1]
						.replaceAll(" ", ""));
				System.out.println(res1 + " + " + res2);
			}

			public void focusGained(FocusEvent e) {

			}
		});

		JLabel tagsTxt = new JLabel(
				"<html><center>Custom Tags" + "<br/>Format: nature,water</center></html>");
		// The length includes the HTML markup, 66 characters, so x = 59.
		tagsTxt.setBounds(125 - tagsTxt.getText().length(), 255, 240, 30);
		tagsIn.setBounds(60, 290, 120, 50);
		tagsIn.setLineWrap(true);
		// Shows the tags that readData loaded earlier in main.
		tagsIn.setText(tags);

		JLabel timeBet = new JLabel("Set the time between images: in seconds");
		timeBet.setBounds(0, 205, 240, 30);
		timeBetween.setBounds(90, 230, 50, 20);

		JLabel saveTxt = new JLabel("Press Ctrl + S to save settings");
		saveTxt.setBounds(40, 350, 240, 30);

		final JButton pause = new JButton("Pause");
		pause.setToolTipText("Pause, good for when you're playing a game and don't want to program to constantly download images");
		pause.setBounds(80, 80, 80, 60);
		pause.setBackground(Color.GREEN);
		// Flips the flag and the button's colour and text. The loop checks the flag only before
		// each fetch, so a cycle already under way finishes first.
		pause.addActionListener(event -> {
            if (!paused) {
                paused = true;
                pause.setBackground(Color.RED);
                pause.setText("Unpause");
                System.out
                        .println("Program will not set wallpaper");
            } else {
                paused = false;
                pause.setBackground(Color.GREEN);
                pause.setText("Pause");
                System.out.println("Program will set wallpaper");
            }
        });
		frame.add(pause);

		final JButton saveCurrent = new JButton(
				"<html><center>Save<br/>Current</center><html>");
		saveCurrent.setToolTipText("Save the current image");
		saveCurrent.setBounds(0, 0, 80, 80);
		saveCurrent.addActionListener(event -> {
            // Copies the current download to the Desktop as SavedImage<count>.jpg. Files.copy
            // fails if the target exists, so the fallback name repeats the counter: count 3 gives
            // SavedImage33.jpg. If the loop has just deleted the download, both copies fail and
            // the first exception, ex, is printed.
            File downloadedFile = new File(
                    System.getProperty("user.home")
                            + "\\UnsplashWallpaper\\UnsplashDownload.jpg");
            try {
                Files.copy(
                        downloadedFile.toPath(),
                        new File(
                                System.getProperty("user.home")
                                        + "\\Desktop\\SavedImage" + count
                                        + ".jpg").toPath());
                count++;
            } catch (IOException ex) {
                try {
                    Files.copy(downloadedFile.toPath(), new File(
                            System.getProperty("user.home")
                                    + "\\Desktop\\SavedImage" + count
                                    + count + ".jpg").toPath());
                    JOptionPane
                            .showMessageDialog(null,
                                    "Image was able to save with an exception\n" +
                                            "please either rename the already existing saves or move them to a location rather than the desktop\n" +
                                            "otherwise next time this won't work");
                    count++;
                } catch (IOException exc) {
                    JOptionPane.showMessageDialog(null, "Saving failed");
                    ex.printStackTrace();
                    count++;
                }
            }
        });
		JButton exit = new JButton("<html><center>Stop</center><html>");
		// saveCurrent's bounds are 80x80, so Stop sits at x = 160 with the same 80x80 size, to the
		// right of Skip.
		exit.setBounds(saveCurrent.getWidth() * 2, 0, saveCurrent.getWidth(),
				saveCurrent.getWidth());
		exit.addActionListener(event -> System.exit(0));

		JButton skipCurrent = new JButton(
				"<html><center>Skip<br/>Current</center><html>");
		skipCurrent.setToolTipText("Force changes the wallpaper : may not work depending on time waited");
		skipCurrent.setBounds(saveCurrent.getWidth(), 0,
				saveCurrent.getWidth(), saveCurrent.getHeight());
		skipCurrent.addActionListener(event -> {
            // Runs on a new thread so the network call and the 2-second wait do not block the
            // event thread. Because the method is synchronized, a skip during the loop's fetch
            // waits for it. If the skip comes while the loop sleeps, the file still exists, so
            // nothing is downloaded and the same image is set again; this is the case the tooltip
            // warns about.
            new Thread(() -> findSetRandWallpaper()).start();
        });
		frame.add(skipCurrent);
		frame.add(saveCurrent);
		frame.add(timeBetween);
		frame.add(pause);
		frame.add(exit);
		frame.add(saveTxt);
		frame.add(timeBet);
		frame.add(scaleTxt);
		frame.add(resolutionIn);
		frame.add(tagsTxt);
		frame.add(tagsIn);

		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Loads the bundled icon from the classpath; the window and the tray icon both use it.
		Image icon = new ImageIcon(Wallpaper.class.getClassLoader()
				.getResource("resources/icon.png")).getImage();
		frame.setIconImage(icon);
		TrayIcon trayIcon = null;
		// With a tray, the window stays hidden until Open Settings is chosen. Without one, the
		// user is told and the window is shown, because it would otherwise be unreachable.
		if (SystemTray.isSupported()) {
			SystemTray tray = SystemTray.getSystemTray();

			PopupMenu popup = new PopupMenu();

			java.awt.MenuItem exitItem = new java.awt.MenuItem("Exit");
			exitItem.addActionListener(event -> {
                System.exit(0);
            });

			java.awt.MenuItem openFull = new java.awt.MenuItem(
					"Open Settings");
			openFull.addActionListener(event -> frame.setVisible(true));

			java.awt.MenuItem saveCurrentItem = new java.awt.MenuItem("Save Current");
			saveCurrentItem.addActionListener(event -> {
                // doClick fires the button's own listeners, so the tray item and the button share
                // one code path.
                saveCurrent.doClick();
            });
			java.awt.MenuItem skipCurrentItem = new java.awt.MenuItem("Skip Current");
			skipCurrentItem.addActionListener(event -> {
                skipCurrent.doClick();
            });

			popup.add(openFull);
			popup.add(saveCurrentItem);
			popup.add(skipCurrentItem);
			popup.add(exitItem);

			trayIcon = new TrayIcon(icon,
					"Unsplash Wallpaper : BrightMeadow", popup);

			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println(e);
			}
		} else {
			JOptionPane.showMessageDialog(null, "Unsupported system tray");
			frame.setVisible(true);
		}

		// writeData has usually created this folder already. mkdir signals most failures by
		// returning false; only a SecurityException reaches the catch.
		File theDir = new File(System.getProperty("user.home")
				+ "\\UnsplashWallpaper");
		if (!theDir.exists()) {
			System.out.println("creating directory: " + theDir.getName());

			try {
				theDir.mkdir();
			} catch (SecurityException se) {
				JOptionPane
						.showMessageDialog(null,
								"Unable to create needed directories, invalid permissions : Check Console");
				se.printStackTrace();
			}
		}

		// A pass at the default 20 seconds takes about 22 seconds plus download time, counting the
		// 2-second wait inside findSetRandWallpaper. The delete comes after the sleep, so Save
		// Current can copy the file during the interval, and the next fetch finds it absent and
		// downloads again.
		while (running) {
			if (!paused) {
				try {
					findSetRandWallpaper();
					Thread.sleep(timeSeperator * 1000);
					File file = new File(System.getProperty("user.home")
							+ "\\UnsplashWallpaper\\UnsplashDownload.jpg");
					file.delete();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads a random image to the shared file only if it is absent, then asks Windows to use
	 * that file as the wallpaper. The wallpaper call runs even if the download failed. Skip and the
	 * main loop call it from their own threads, one at a time.
	 */
	private static synchronized void findSetRandWallpaper() {
		String downloadPath = System.getProperty("user.home")
				+ "\\UnsplashWallpaper\\UnsplashDownload.jpg";
		try {
			// The unsplash.source system property can override the base address. The URI
			// constructor quotes characters that are illegal in a path or query; res 1920x1080
			// with tags nature,water gives /random/1920x1080/?nature,water.
			URL url = new URL(
					System.getProperty("unsplash.source", "https://source.unsplash.com")
							+ new URI(null, null, "/random/" + res1 + "x" + res2 + "/",
									tags, null).toASCIIString());
			try (InputStream in = url.openStream()) {
				File file = new File(downloadPath);
				// The request is made and its stream closed either way; an existing file keeps its
				// image.
				if (!file.exists()) {
					Files.copy(in, Paths.get(downloadPath));
					System.out.println("Saved wallpaper");
				}
			}
		} catch (MalformedURLException | URISyntaxException e) {
			JOptionPane
					.showMessageDialog(null,
							"Unsplash/Location error : Check Console");
			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane
					.showMessageDialog(null,
							"Unsplash/Location error : Check Console");
			e.printStackTrace();
		}
		try {
			// 20 = SPI_SETDESKWALLPAPER, 1 = SPIF_UPDATEINIFILE
			User32.INSTANCE.SystemParametersInfo(
					20, 0, System.getProperty("user.home")
							+ "\\UnsplashWallpaper\\UnsplashDownload.jpg",
					1);
			System.out.println("Set wallpaper");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Unable to set wallpaper : Check Console");
			e.printStackTrace();
		}
		try {
			// The fixed pause happens while the lock is held, so a waiting skip is delayed by it
			// as well.
			Thread.sleep(2000L);
			System.out.println("Waited needed time");
		} catch (InterruptedException e) {
			JOptionPane.showMessageDialog(null,
					"Unable to sleep! : Check Console");
			e.printStackTrace();
		}
		System.out.println("---------------");
	}

	/**
	 * Builds the File, Credits, More and Help menus, each item with a Ctrl shortcut and an icon
	 * loaded from the classpath.
	 */
	private static void createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		ImageIcon credits = new ImageIcon(Wallpaper.class.getClassLoader()
                .getResource("resources/credits.png"));
        ImageIcon exit = new ImageIcon(Wallpaper.class.getClassLoader()
                .getResource("resources/exit.png"));
        ImageIcon help = new ImageIcon(Wallpaper.class.getClassLoader()
                .getResource("resources/help.png"));
        ImageIcon save = new ImageIcon(Wallpaper.class.getClassLoader()
                .getResource("resources/save.png"));
        ImageIcon web = new ImageIcon(Wallpaper.class.getClassLoader()
                .getResource("resources/web.png"));

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenu creditsMenu = new JMenu("Credits");
		creditsMenu.setMnemonic(KeyEvent.VK_C);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);

		JMenu moreMenu = new JMenu("More");
		moreMenu.setMnemonic(KeyEvent.VK_M);

		JMenuItem webItem = new JMenuItem("Website", web);
		webItem.setMnemonic(KeyEvent.VK_W);
		webItem.setToolTipText("Visit website for more projects/information on this program");
		webItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                ActionEvent.CTRL_MASK));
        // Opens the project page in the default browser through Desktop; failures are only
        // printed.
        webItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(
                            new URI("http://brightmeadow.example"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (URISyntaxException e1) {
                    e1.printStackTrace();
                }
            }
        });

		JMenuItem creditsItem = new JMenuItem("Credit", credits);
		creditsItem.setMnemonic(KeyEvent.VK_C);
		creditsItem.setToolTipText("See Credits");
		creditsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                ActionEvent.CTRL_MASK));
		creditsItem.addActionListener(event -> JOptionPane
				.showMessageDialog(null,
						"Coded by Alex Morgan (BrightMeadow) "
								+ "\n"
								+ "Art by Pixelfern "
								+ "\n"
								+ "Program Inspiration: Quillby/Unplash Wallpaper for Mac"));

		JMenuItem saveItem = new JMenuItem("Save Settings", save);
		saveItem.setMnemonic(KeyEvent.VK_S);
		saveItem.setToolTipText("Save Changes");
		saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                ActionEvent.CTRL_MASK));
        saveItem.addActionListener(event -> {
            // Text that is not a number throws NumberFormatException on the event thread before
            // anything is saved. An entry of 1 or 2 is replaced by 10, both in the field and in
            // the setting.
            timeSeperator = Integer.valueOf(timeBetween.getText());
            if (timeSeperator <= 2) {
                JOptionPane.showMessageDialog(null,
                        "In order for the program to properly do its tasks the time must be greator than 2");
                timeBetween.setText("10");
                timeSeperator = 10;
            }
            // Only the exact sequence " , " is collapsed, so "nature , water" becomes
            // "nature,water". Line breaks become commas, as the config keeps the tags on one line.
            // Other spacing is kept.
            tags = tagsIn.getText().replaceAll(" , ", ",").replaceAll("\n", ",");
            // The new interval takes effect at the loop's next sleep and the new tags at the next
            // fetch; the resolution is not part of the config.
            writeData();
            JOptionPane.showMessageDialog(null, "Saved");
        });

		JMenuItem exitItem = new JMenuItem("Exit", exit);
		exitItem.setMnemonic(KeyEvent.VK_Q);
		exitItem.setToolTipText("Exit application");
		exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                ActionEvent.CTRL_MASK));
        exitItem.addActionListener(event -> {
            int i = JOptionPane
                    .showConfirmDialog(null,
                            "Are you sure you want to exit?" + "\n"
                                    + "This stops the program from running not closing the window!");
            // No, Cancel and closing the dialog all keep the program running.
            if (i == JOptionPane.YES_OPTION) {
                System.exit(0);
            }
        });

		JMenuItem helpItem = new JMenuItem("Help", help);
		// The mnemonic and the shortcut use B, since C and S are already taken.
		helpItem.setMnemonic(KeyEvent.VK_B);
		helpItem.setToolTipText("Get Some Help!");
		helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
                ActionEvent.CTRL_MASK));
		helpItem.addActionListener(event -> JOptionPane.showMessageDialog(null,
				"Q: How do I uninstall" + "\n"
						+ "A: Just delete the jar, the program "
						+ "creates one folder where it temporarily "
						+ "stores files located at "
						+ System.getProperty("user.home")
						+ "\\UnsplashWallpaper" + "\n"
						+ "More help email help@brightmeadow.example"));

		fileMenu.add(saveItem);
		fileMenu.add(exitItem);

		creditsMenu.add(creditsItem);

		helpMenu.add(helpItem);

		moreMenu.add(webItem);

		menuBar.add(fileMenu);
		menuBar.add(creditsMenu);
		menuBar.add(moreMenu);
		menuBar.add(helpMenu);
		frame.setJMenuBar(menuBar);
	}

	/**
	 * The config has the tags on line one and the interval in seconds on line two, the same order
	 * writeData uses. A missing or unreadable file, or one whose interval is not a number, is
	 * replaced by writing the current values.
	 */
	private static void readData() {
		System.out.println("Loading Config Data");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(
					System.getProperty("user.home")
							+ "\\UnsplashWallpaper\\UnsplashWallpaper.cfg"));
			// Line one holds the tags, and any text is accepted. A file with no second line passes
			// null to Integer.valueOf, which throws NumberFormatException and leads to a rewrite.
			tags = reader.readLine();
			timeSeperator = Integer.valueOf(reader.readLine());
			timeBetween.setText(String.valueOf(timeSeperator));
			reader.close();
		} catch (IOException | NumberFormatException ioe) {
			writeData();
		}
	}

	private static void writeData() {
		System.out.println("Writing Config Data");
		File file = new File(
				System.getProperty("user.home") + "\\UnsplashWallpaper");
		try {
			if (!file.exists()) {
				if (file.mkdirs()) {
					System.out.println("Made Directory");
				}
			}
			// Writes tags, then the interval, one per line in UTF-8, e.g. "nature,water" then
			// "20"; any IOException is only printed, so the file may be left unwritten.
			PrintWriter writer = new PrintWriter(file + "\\UnsplashWallpaper.cfg", "UTF-8");
            writer.println(tags);
            writer.println(timeSeperator);
            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
