/*
 * Runs a local network server with an optional desktop window. main reads the port, prepares two
 * SSL contexts and calls run, which binds three Netty listeners on port, port+1 and port+2; the
 * last two use SSL pipelines labelled GnSelf and GnLocal. Unless the disableGui property is set,
 * main also builds a Swing window showing the version, the listening addresses and an update
 * button, and closing that window moves it to the system tray. processUpdate runs in a background
 * thread: it downloads a replacement jar, checks its size and SHA-256, puts it in place of the
 * running jar and restarts the JVM with the same options and arguments. The update flags, the
 * bootstraps, the saved arguments and buttonPool are static state shared by these paths, and lang
 * supplies the German or English UI text.
 */
package org.valrotor.server;

import com.apple.eawt.Application;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Instances hold only the port; the listeners, flags and UI lookups are static and shared by every
 * instance.
 */
public class Server {
	/**
	 * Base port: run binds it for plain traffic and the next two ports for SSL, so 6767 gives
	 * 6767, 6768 and 6769.
	 */
	public final int port;
	/**
	 * The officeUrl system property overrides the default base. PING_URL and DOWNLOAD_URL are
	 * built from it when the class initialises, so the property must already be set when the JVM
	 * starts.
	 */
	public final static String OFFICE_URL = System.getProperty("officeUrl", "https://office.vendor.example");
	public final static String PING_URL = OFFICE_URL + "/server/ping?format=json";
	/**
	 * processUpdate fetches this jar and its checksum from DOWNLOAD_URL + ".sha256".
	 */
	public final static String DOWNLOAD_URL = OFFICE_URL + "/gn_server.jar";

	/**
	 * True while an update thread is running, so further processUpdate calls do nothing. The
	 * failure paths reset it; on success the process exits.
	 */
	public static Boolean updating = false;
	/**
	 * When true, processUpdate returns at once and main adds no update button.
	 */
	public static Boolean disableUpdate = false;
	/**
	 * True from the start of the checksum fetch until the size and hash check has finished.
	 */
	public static Boolean downloading = false;
	/**
	 * Localized message shown in the failure dialog; each attempt clears it first.
	 */
	public static String updateError = null;
	public static boolean IS_CORDOVA = false;
	public static String APP_NAME;
	public static String APP_VERSION;
	/**
	 * Filled by setContexts, which main calls before run binds the SSL listeners.
	 */
	public static SSLContext sslContextGnSelf = null;
	public static SSLContext sslContextGnLocal = null;
	/**
	 * Per-user data directory with a trailing slash, set by detectFilePath; it is set to an empty
	 * string when the directory cannot be created or the OS is not recognised.
	 */
	public static String filePath = null;
	/**
	 * Language code cached by the first lang call and reused by every later call.
	 */
	public static String locale = null;
	/**
	 * Command-line arguments saved by main so that the restarted process gets them again,
	 * including the port. Until main runs this is an empty array.
	 */
	private static String[] mainArgs = new String[0];

	/**
	 * Standard base64 with padding, so the bytes 77, 97, 110 encode to "TWFu".
	 */
	public static String encodeBase64ToString(byte[] bytes) {
		return com.google.common.io.BaseEncoding.base64().encode(bytes);
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so the bytes reach the decoder unchanged as
	 * base64 text. Invalid input makes Guava throw IllegalArgumentException.
	 */
	public static byte[] decodeBase64(byte[] bytes) {
		return com.google.common.io.BaseEncoding.base64().decode(new String(bytes,  StandardCharsets.ISO_8859_1));
	}
	
	public static byte[] decodeBase64(String string) {
		return com.google.common.io.BaseEncoding.base64().decode(string);
	}
	
	/**
	 * Picks a per-OS data directory named after the manifest implementation title, or the fixed
	 * fallback title when the manifest has none, and creates it if it is missing.
	 */
	public static void detectFilePath() {
		TimedLog.println("OS: " + System.getProperty("os.name"));

		// The mac test runs before the win and linux tests, so an os.name such as "Mac OS X" takes
		// the macOS branch even if a later substring would also match.
		if(System.getProperties().get("os.name") != null && (System.getProperties().get("os.name").toString().toLowerCase().contains("mac") || 
				System.getProperties().get("os.name").toString().toLowerCase().contains("win") || 
				System.getProperties().get("os.name").toString().toLowerCase().contains("linux"))) {
			if(System.getProperties().get("os.name").toString().toLowerCase().contains("mac")) {
				filePath = System.getProperty("user.home") + "/Library/Application Support/" + (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "valrotor Server") + "/";
			} else if(System.getProperties().get("os.name").toString().toLowerCase().contains("win")) {
				// Uses the AppData environment variable; if that variable is unset, the path
				// starts with the text "null".
				filePath = System.getenv("AppData") + "/" + (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "valrotor Server") + "/";	
			} else if(System.getProperties().get("os.name").toString().toLowerCase().contains("linux")) {
				filePath = System.getProperty("user.home") + "/." + (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "valrotor Server") + "/";
			}
	
			// mkdirs creates missing parents as well. If it fails, the path is dropped so later
			// file use falls back to the working directory.
			if(!Files.exists(Paths.get(filePath))) {
				if(!(new File(filePath)).mkdirs()) {
					TimedLog.println("Failed to create directory: " + filePath);
					filePath = "";	
				}
			}
		} else if(filePath == null) {
			// For an unrecognised OS, a filePath set earlier is kept; only a null one is replaced.
			filePath = "";
		}

		TimedLog.println("File path: " + filePath);
	}
	
	/**
	 * Starts one background update attempt. The flag check and the flag set are separate steps, so
	 * the guard relies on calls arriving one at a time, as they do from the button listener on the
	 * Swing thread.
	 */
	public static void processUpdate() {
		if(updating != true && disableUpdate != true) {
			updating = true;
	
			// The lookup gives null when the GUI is disabled or no update button was added, so the
			// button is touched only if it exists.
			JButton button = (JButton)buttonPool.get("update");
			if(button != null) {
				button.setEnabled(false);
				button.setText(Server.lang("update.pleasewait"));
			}
			
	        new Thread(new Runnable() {

				@Override
				public void run() {
			        TimedLog.println("STARTING UPDATE");
			        
					try {	     				        	 
			            updateError = null;
	
			            // Restarts on the same runtime. For example, a java.home of /opt/jre gives
			            // /opt/jre/bin/java on Unix-like systems.
			            String bundledJRE = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	
			            // The code source location is the jar itself when the server is started
			            // with -jar. When it runs from a class directory, the name does not end in
			            // .jar and the attempt fails with the error dialog.
			            File currentJar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			            TimedLog.println("current jar hash " + sha256File(currentJar.getAbsolutePath()));
			            if(currentJar.getName().endsWith(".jar") == false) {
			                throw new Exception("Current file is not a .jar-file");
			            }
			            
			            downloading = true;
			            URL compareHashUrl = new URL(DOWNLOAD_URL + ".sha256");
			            String compareHash;
			            // Only the first line is read, and it is later compared with equals
			            // against lowercase hex. The line must therefore be exactly the
			            // 64-character lowercase digest, with no file name or spaces. An empty
			            // file gives null, and the equals call then throws into the catch below.
			            try (BufferedReader hashReader = new BufferedReader(new InputStreamReader(compareHashUrl.openStream(), "UTF-8"))) {
			            	compareHash = hashReader.readLine();
			            }
			            TimedLog.println(compareHashUrl.toString() + " returns hash " + compareHash);
			            
			            URL url = new URL(DOWNLOAD_URL);
			            // contentLength returns -1 when the HEAD request fails or has no length.
			            // That can never equal a real transferred count, so the size check then
			            // rejects the download.
			            int fileSize = contentLength(url);
			            
			            // The download is staged beside the jar, so /app/server.jar is written to
			            // /app/server.jar_update and the running jar is untouched until both
			            // checks pass.
			            String downloadPath = currentJar.getAbsolutePath() + "_update";
			            String deletePath = currentJar.getAbsolutePath();
			            
			            long transferedFilesize;
			            // The stream comes from a blocking channel, so transferFrom keeps reading
			            // until it ends and returns the byte count used in the size check.
			            try (ReadableByteChannel rbc = Channels.newChannel(url.openStream()); FileOutputStream fos = new FileOutputStream(downloadPath)) {
			            	transferedFilesize = fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			            }
			            
			            System.gc();
	
			            TimedLog.println(url.toString() + " has filesize " + transferedFilesize);
						
			            String downloadHash = sha256File(downloadPath);
			            
			            TimedLog.println(url.toString() + " has hash " + downloadHash);
						
						// Both size and hash must match. For example, a HEAD length of 1048576
						// with 1048000 bytes transferred fails even before the hashes are
						// compared.
						if(fileSize != transferedFilesize || compareHash.equals(downloadHash) == false) {
							updateError = Server.lang("update.failed.text");
							updating = false;
							downloading = false;
	
							// This runs on the update thread, so the dialog and the button reset
							// are posted to the Swing event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
						    		JOptionPane.showMessageDialog(null, 
							    		updateError,
							    		Server.lang("update.failed.title"),
							    		JOptionPane.ERROR_MESSAGE);
						    		((JButton)buttonPool.get("update")).setEnabled(true);
						    		((JButton)buttonPool.get("update")).setText(Server.lang("update.search"));
								}
							});
				    		return;
						}
						
						downloading = false;
	 
						File downloadedUpdate = new File(downloadPath);
			            File deleteFile = new File(deletePath);
	
			            // The running jar is removed first so the verified copy can take its name.
			            // If the delete fails, the verified copy is written straight onto the jar
			            // path and the staged copy is discarded.
			            if(deleteFile.delete() == true) {
			            	downloadedUpdate.renameTo(new File(currentJar.getAbsolutePath()));
			            } else {
			            	TimedLog.println("DELETE FAILED, COPYING ONTO THE JAR");
			            	
			            	// FileOutputStream truncates the existing jar before the verified
			            	// bytes are copied over it, so the jar path ends up holding exactly
			            	// the new file.
			            	try (FileOutputStream fos2 = new FileOutputStream(deletePath)) {
			            		Files.copy(downloadedUpdate.toPath(), fos2);
			            	}
			            	
			            	downloadedUpdate.delete();
				            
				            System.gc();
			            }
			
			            // The child process gets the JRE, this JVM's options (such as -D settings),
			            // -jar, the jar path and the arguments main got, such as the port.
			            ArrayList<String> params = new ArrayList<String>();
			            params.add(bundledJRE);
			            params.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
			            params.add("-jar");
			            params.add(currentJar.getPath());
			            params.addAll(Arrays.asList(mainArgs));
			 
			            TimedLog.println("START SHUTDOWN");
			            // The child process binds the same three ports, so the listeners are shut
			            // down first. All three calls share one try, so an exception from an
			            // earlier shutdown skips the rest and is only logged.
			            try {
							bootstrap.shutdown();
							bootstrapSSLGnSelf.shutdown();
							bootstrapSSLGnLocal.shutdown();
			            } catch(Exception exc) {
			            	TimedLog.println(exc.toString());
			            }
			            TimedLog.println("SHUTDOWN SUCCESSFUL");
			
			            Thread.sleep(1000);
			
			            TimedLog.println("RESTARTING...");
			            
			            ProcessBuilder processBuilder = new ProcessBuilder(params);
			            // The child is started without waiting for it or reading its output. This
			            // JVM then exits, leaving the new jar running.
			            processBuilder.start();
			
			            System.exit(0);
			        } catch (Exception ex) {
			        	TimedLog.println(ex.toString());
	
						updateError = Server.lang("update.failed.text") + "!\n(" + ex.toString() + ")";
						
						updating = false;
	
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
					    		JOptionPane.showMessageDialog(null, 
						    		updateError,
						    		Server.lang("update.failed.title"),
						    		JOptionPane.ERROR_MESSAGE);
					    		((JButton)buttonPool.get("update")).setEnabled(true);
					    		((JButton)buttonPool.get("update")).setText(Server.lang("update.search"));
							}
						});
			        }
				}
				
				// Hashes the file in 8 KB chunks so large jars are never loaded into memory whole.
				private String sha256File(String filename) throws Exception {
		            byte[] buffer = new byte[8192];
		            int count;
		            MessageDigest md = MessageDigest.getInstance("SHA-256");
		            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename));
		            // read returns -1 at end of stream. It never returns 0 here because the buffer
		            // is not empty, so the loop stops only at the end.
		            while ((count = bis.read(buffer)) > 0) {
		              md.update(buffer, 0, count);
		            }
		            bis.close();

		            return toHex(md.digest());
				}
				
				// Sends a HEAD request for the Content-Length header. Any failure is reported as
				// -1.
				private int contentLength(URL url) {
			        int result = -1;
			        try {
			            // This is a static, JVM-wide HttpURLConnection setting, so later
			            // connections in this process also stop following redirects.
			            HttpURLConnection.setFollowRedirects(false);
	
			            HttpURLConnection con =  (HttpURLConnection) url.openConnection();
			            con.setRequestMethod("HEAD");
			
			            // getContentLength gives -1 when the header is absent or the value does
			            // not fit in an int.
			            result = con.getContentLength();
			        } catch (Exception e) {
			        	System.err.println("Error determining file size!");
			        }
			
			        return result;
			    }
				
				// Formats the digest as unsigned hex, zero-padded to two characters per byte. A
				// 32-byte SHA-256 digest always becomes 64 characters, and a leading 0x0a byte
				// keeps its "0a" prefix.
				public String toHex(byte[] bytes) {
				    BigInteger bi = new BigInteger(1, bytes);
				    return String.format("%0" + (bytes.length << 1) + "x", bi);
				}
	        }).start();
		}
	}
	
	/**
	 * Delegates to PipelineContext using the same type labels that the SSL pipeline factories get
	 * as hostname.
	 */
	public static SSLContext getSSLContext(String type) {
		return PipelineContext.getSSLContext(type);
	}
	
	public static void setContexts() {
		sslContextGnSelf = getSSLContext("GnSelf");
		sslContextGnLocal = getSSLContext("GnLocal");
	}
	
	/**
	 * Makes the frame visible first so the confirmation dialog has a shown parent. Answering yes
	 * ends the JVM; any other answer hides the frame again, which puts it back in the tray state.
	 */
	public static void exit(JFrame frame) {
		frame.setVisible(true);
		
        if(JOptionPane.showConfirmDialog(frame, 
        		Server.lang("server.confirmquit.question"),
        		Server.lang("server.confirmquit.title"),
        		JOptionPane.YES_NO_OPTION,
        		JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        	System.exit(0);
		} else {
			frame.setVisible(false);
		}
	}
	
	/**
	 * Set by run and shut down by the update thread before it restarts the process.
	 */
	private static ServerBootstrap bootstrap;
	private static ServerBootstrap bootstrapSSLGnSelf;
	private static ServerBootstrap bootstrapSSLGnLocal;

	public Server(int port) {
		this.port = port;
	}

	/**
	 * Creates the data directory, then binds the three listeners. Each listener has its own boss
	 * and worker thread pools, and the listeners differ only in their pipeline factory settings.
	 */
	public void run() {
		detectFilePath();
		
		bootstrap = new ServerBootstrap(
									new NioServerSocketChannelFactory(
											Executors.newCachedThreadPool(),
											Executors.newCachedThreadPool()));

		// SO_REUSEADDR allows a port that is still in TIME_WAIT to be bound again, for example by
		// the process the updater starts moments after shutdown.
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setPipelineFactory(new ServerPipelineFactory());
		bootstrap.bind(new InetSocketAddress(port));

		bootstrapSSLGnSelf = new ServerBootstrap(
											new NioServerSocketChannelFactory(
													Executors.newCachedThreadPool(),
													Executors.newCachedThreadPool()));

		bootstrapSSLGnSelf.setOption("reuseAddress", true);
		ServerPipelineFactory serverPipelineFactorySSLGnSelf = new ServerPipelineFactory();
		// The plain listener keeps the factory defaults; these two flags switch this one to SSL
		// with the GnSelf label.
		serverPipelineFactorySSLGnSelf.useSSL = true;
		serverPipelineFactorySSLGnSelf.hostname = "GnSelf";
		bootstrapSSLGnSelf.setPipelineFactory(serverPipelineFactorySSLGnSelf);
		bootstrapSSLGnSelf.bind(new InetSocketAddress(port + 1));

		bootstrapSSLGnLocal = new ServerBootstrap(
											new NioServerSocketChannelFactory(
													Executors.newCachedThreadPool(),
													Executors.newCachedThreadPool()));

		bootstrapSSLGnLocal.setOption("reuseAddress", true);
		ServerPipelineFactory serverPipelineFactorySSLGnLocal = new ServerPipelineFactory();
		// Same setup as the GnSelf listener on port + 2, but with the GnLocal label.
		serverPipelineFactorySSLGnLocal.useSSL = true;
		serverPipelineFactorySSLGnLocal.hostname = "GnLocal";
		bootstrapSSLGnLocal.setPipelineFactory(serverPipelineFactorySSLGnLocal);
		bootstrapSSLGnLocal.bind(new InetSocketAddress(port + 2));
		
		TimedLog.println(APP_NAME + " " + APP_VERSION + " started.");
	}

	/**
	 * Binds the listeners before any UI work, so the server is already serving when the window
	 * appears, and also when the GUI is disabled.
	 */
	public static void main(String[] args)  {
		int port = 6767;
		mainArgs = args;
		if (args.length > 0) {
			// A non-numeric first argument throws NumberFormatException here, so main ends before
			// anything is bound.
			port = Integer.parseInt(args[0]);
		}

		// Manifest values are used when the jar provides them; otherwise the fixed fallbacks
		// apply, which is also the case when running outside a jar.
		APP_VERSION = (Server.class.getPackage().getImplementationVersion() != null ? Server.class.getPackage().getImplementationVersion() : "3.2.3");
		APP_NAME = (Server.class.getPackage().getImplementationTitle() != null ? Server.class.getPackage().getImplementationTitle() : "valrotor Server");
		
		// Must come before run so the SSL contexts are ready when the SSL listeners are created.
		setContexts();

		(new Server(port)).run();

		// These properties are set before this method builds any AWT or Swing object.
		System.setProperty("program.name", APP_NAME);
		System.setProperty("program.version", APP_VERSION);
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("apple.awt.application.name", Server.lang("app.name"));
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", Server.lang("app.name"));
	
		Boolean imageProcessingSet = false;
		// If both properties are given, remoteImageProcessing wins because it is checked first.
		if(System.getProperty("remoteImageProcessing") != null) {
			imageProcessingSet = true;
			PrinterController.remoteImageProccessing = true;	
		} else if(System.getProperty("localImageProcessing") != null) {
			imageProcessingSet = true;
			PrinterController.remoteImageProccessing = false;
		}
		
		// Taken now so the GUI can register its listener before the first ping further down.
		VersionCheck versionCheck = VersionCheck.getInstance();
		
		// Setting the disableGui property, with any value, skips the whole window and tray setup.
		if(System.getProperty("disableGui") == null) {
			try {
				
				final JFrame frame = new JFrame(Server.lang("app.name"));
				// Closing is handled entirely by the window listener below, which hides to the
				// tray or asks before quitting.
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.setSize(400, 400);
	
				frame.setLocation(50, 50);
							
				Container container = frame.getContentPane();
				container.setBackground(new Color(243, 239, 235));
				container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
	
				final JLabel infoText = new JLabel("", JLabel.LEADING);
			    // With the GUI on and neither property given, local image processing is forced.
			    // Without the GUI, PrinterController keeps its own default.
			    if(imageProcessingSet == false) {
					PrinterController.remoteImageProccessing = false;
				}
				
				try {
					// If the resource is missing, ImageIO.read throws, and the labels, button and
					// address list below are skipped.
					BufferedImage bufferedImage = ImageIO.read(Thread.currentThread().getContextClassLoader().getResourceAsStream("icon_144.png"));
					
					try {
						// forName runs first, so where the Apple class is absent the failure is a
						// caught ClassNotFoundException rather than an error from touching
						// Application itself.
						Class.forName("com.apple.eawt.Application");
						Application.getApplication().setDockIconImage(bufferedImage);
					} catch(Exception e) {}
					
					try {
						frame.setIconImage(bufferedImage);
					} catch(Exception e) {}
	
					JLabel label = new JLabel(new ImageIcon(bufferedImage));
					label.setAlignmentX(Component.CENTER_ALIGNMENT);
	
					container.add(label);
					
					JLabel versionText = new JLabel(Server.lang("server.version") + ": " + APP_VERSION, JLabel.LEADING);
					versionText.setAlignmentX(Component.CENTER_ALIGNMENT);
					
					container.add(versionText);
					
					infoText.setAlignmentX(Component.CENTER_ALIGNMENT);
					container.add(infoText);
					
					
					// The button is registered under its action command so processUpdate can find
					// it again to disable it and show progress.
					if(!disableUpdate) {
						final JButton button = new JButton(Server.lang("update.search"));
						button.setAlignmentX(Component.CENTER_ALIGNMENT);
						button.setSize(10, 20);
	
						button.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								processUpdate();
							}
						});
		
						button.setActionCommand("update");
						buttonPool.put("update", button);
	
						container.add(button);
					}
					
					try {
						// Lists every address on every interface with three labels, one for each
						// listener port.
						for (final Iterator<NetworkInterface> en = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); en.hasNext();) {
							final NetworkInterface networkInterface = en.next();
							final Iterator<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses()).iterator();
	
							while (inetAddresses.hasNext()) {
								final InetAddress inetAddress = inetAddresses.next();
	
								if (!inetAddress.toString().contains(".")) {
									continue;
								}
								
								if (inetAddress.toString().contains("127.0.0.1")) {
									continue;
								}
	
								JLabel spaceLabel = new JLabel(" ", JLabel.LEADING);
								spaceLabel.setFont(spaceLabel.getFont().deriveFont(4.0f));
								spaceLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
								container.add(spaceLabel);
								
								JLabel newLabel = new JLabel(inetAddress.toString().replace("/", "") + ":" + port, JLabel.LEADING);
								newLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
								container.add(newLabel);
	
								newLabel = new JLabel(inetAddress.toString().replace("/", "") + ":" + (port+1) + " (SSL)", JLabel.LEADING);
								newLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
								container.add(newLabel);
								
								newLabel = new JLabel(inetAddress.toString().replace("/", "") + ":" + (port+2) + " (SSL)", JLabel.LEADING);
								newLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
								container.add(newLabel);
							}
						}
						
						JLabel spaceLabel = new JLabel(" ", JLabel.LEADING);
						spaceLabel.setFont(spaceLabel.getFont().deriveFont(4.0f));
						spaceLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
						container.add(spaceLabel);
						
						// Shows the opposite of the remote flag, so the label reads true when
						// images are processed locally.
						JLabel newLabel = new JLabel("Local Image Processing: " + !PrinterController.remoteImageProccessing, JLabel.LEADING);
						newLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
						container.add(newLabel);
					} catch (Exception e) {}
					
					
				} catch (IOException e) {}
				
				// Each version-check event shows the newer stable version in red when this build
				// is outdated, and clears the text otherwise.
				versionCheck.addEventListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						if(VersionCheck.getInstance().isOutdated()) {
							infoText.setText(Server.lang("update.stableversion") + ": " + VersionCheck.getInstance().getStableVersion());
							infoText.setForeground(Color.red);
						} else  {
							infoText.setText("");
						}
					}  
				});
	
				frame.setVisible(true);		
			
				// Closing the window hides it behind a newly built tray icon when a system tray
				// exists. Without a tray, or if adding the icon fails, the user is asked whether
				// to quit instead.
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						if (SystemTray.isSupported()) {
							final SystemTray tray = SystemTray.getSystemTray();
	
							InputStream iconStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("icon_1024.png");
							BufferedImage iconImage = null;
									
							try {
								iconImage = ImageIO.read(iconStream);
							} catch(IOException exc) {
							}
							
							// Quit asks for confirmation through exit; Open shows the window
							// again.
							PopupMenu popup = new PopupMenu();
							MenuItem quit = new MenuItem(Server.lang("server.quit"));
	
							quit.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									exit(frame);
								}
							});
	
							MenuItem open = new MenuItem(Server.lang("server.open"));
							popup.add(open);
							popup.add(quit);
	
							final TrayIcon icon = new TrayIcon(iconImage ,	Server.lang("app.name"), popup);
							icon.setImageAutoSize(true);
							    			
	
							// Removing the icon on Open means the next close adds a fresh one, so
							// at most one icon is in the tray at a time.
							open.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									frame.setVisible(true);
									frame.setExtendedState(JFrame.NORMAL);
								
									tray.remove(icon);
								}
							});
	
	
							try {
								tray.add(icon);
			
								// The frame is hidden only after the icon is in place, so the
								// window cannot disappear with no way back.
								frame.setVisible(false);
							} catch (AWTException exc) {
								System.err.println("Couldn't add TrayIcon.");
								exit(frame);
							}
						} else {
							TimedLog.println("SystemTray is not supported");
							exit(frame);
						}
					}
				});
			} catch(Exception e) {
				TimedLog.println(e.toString());
			}
		}
		
		//VERSION CHECK
		
		versionCheck.ping();
		
		// check once per hour
		versionCheck.startInterval(3600000L);

		// Logs the same address list as the window, with the same filters, so the endpoints are
		// also visible when running without a GUI.
		try {
			for (final Iterator<NetworkInterface> en = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); en.hasNext();) {
				final NetworkInterface networkInterface = en.next();
				final Iterator<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses()).iterator();

				while (inetAddresses.hasNext()) {
					final InetAddress inetAddress = inetAddresses.next();

					if (!inetAddress.toString().contains(".")) {
						continue;
					}
					
					if (inetAddress.toString().contains("127.0.0.1")) {
						continue;
					}

					TimedLog.println(inetAddress.toString().replace("/", "") + ":" + port);
					TimedLog.println(inetAddress.toString().replace("/", "") + ":" + (port+1) + " (SSL)");
					TimedLog.println(inetAddress.toString().replace("/", "") + ":" + (port+2) + " (SSL)");
				}
			}
			
			TimedLog.println("Remote Image Processing: " + PrinterController.remoteImageProccessing);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns German text when the language code is "de" and English for any other code. The
	 * language code is taken once and then cached in locale.
	 */
	public static String lang(String id) {
		if(locale == null) {
			locale = "en";

			try {
				// A default locale such as "de_DE" splits to "de". If anything here throws, locale
				// stays "en".
				String[] strs = Locale.getDefault().toString().split("_");
				if(strs[0] != null) {
					locale = strs[0];
				}
			} catch(Exception e) {}
		}
		
		// Unknown ids are returned unchanged, so a key with no entry, such as "foo.bar", shows as
		// "foo.bar" in the UI.
		String ret = id;

		if(id.equals("app.name")) {
			if(locale.equals("de")) {
				ret = "valrotor Lokaler Server";
			} else {
				ret = "valrotor Local Server";
			}
		} else if(id.equals("server.quit")) {
			if(locale.equals("de")) {
				ret = "Server beenden";
			} else {
				ret = "Quit server";
			}
		} else if(id.equals("server.open")) {
			if(locale.equals("de")) {
				ret = "Öffnen";
			} else {
				ret = "Open";
			}	
		} else if(id.equals("server.version")) {
			if(locale.equals("de")) {
				ret = "Version";
			} else {
				ret = "Version";
			}
		} else if(id.equals("server.connections")) {
			if(locale.equals("de")) {
				ret = "Aktive Verbindungen";
			} else {
				ret = "Active connections";
			}
		} else if(id.equals("server.system")) {
			if(locale.equals("de")) {
				ret = "Systeminformationen";
			} else {
				ret = "System information";
			}
		} else if(id.equals("server.noconnections")) {
			if(locale.equals("de")) {
				ret = "Keine aktiven Verbindungen";
			} else {
				ret = "No active connections";
			}
		} else if(id.equals("server.confirmquit.question")) {
			if(locale.equals("de")) {
				ret = "Soll der lokale Server wirklich geschlossen werden?\n\nOhne diesen lokalen Server kann die Ansteuerung\nder Drucker durch das Kassensystem nicht mehr funktionieren.\n\nWenn Sie sich unsicher sind, wählen Sie bitte \"Nein\".";
			} else {
				ret = "Do you really want to close the local server?\n\nWithout this local server the printers can't be connected by the POS.\n\nIf you are unsure, please click \"No\".";
			}
		} else if(id.equals("server.confirmquit.title")) {
			if(locale.equals("de")) {
				ret = "Wirklich schließen?";
			} else {
				ret = "Really close?";
			}
		} else if(id.equals("update.search")) {
			if(locale.equals("de")) {
				ret = "Update suchen";
			} else {
				ret = "Search update";
			}
		} else if(id.equals("update.stableversion")) {
			if(locale.equals("de")) {
				ret = "Verfügbare Version";
			} else {
				ret = "Available version";
			}
		} else if(id.equals("update.pleasewait")) {
			if(locale.equals("de")) {
				ret = "Bitte warten...";
			} else {
				ret = "Please wait...";
			}
		} else if(id.equals("update.downloading")) {
			if(locale.equals("de")) {
				ret = "Update wird heruntergeladen...";
			} else {
				ret = "Update downloading...";
			}
		} else if(id.equals("update.searching")) {
			if(locale.equals("de")) {
				ret = "Update wird gesucht...";
			} else {
				ret = "Update searching...";
			}
		} else if(id.equals("update.failed.title")) {
			if(locale.equals("de")) {
				ret = "Update fehlgeschlagen";
			} else {
				ret = "Update failed";
			}
		} else if(id.equals("update.failed.text")) {
			if(locale.equals("de")) {
				ret = "Herunterladen fehlgeschlagen. Bitte versuchen Sie es noch einmal!";
			} else {
				ret = "Update has failed. Please try again!";
			}
		} else if(id.equals("update.successed.title")) {
			if(locale.equals("de")) {
				ret = "Update beenden";
			} else {
				ret = "Update finished";
			}
		} else if(id.equals("update.status.notsupported")) {
			if(locale.equals("de")) {
				ret = "Status-Abruf nicht unterstützt";
			} else {
				ret = "Status query not available";
			}
		} else if(id.equals("update.restarting")) {
			if(locale.equals("de")) {
				ret = "Startet neu...";
			} else {
				ret = "Restarting...";
			}
		} else if(id.equals("webview.refresh")) {
			if(locale.equals("de")) {
				ret = "Ansicht aktualisieren";
			} else {
				ret = "Refresh view";
			}
		}
		
		return ret;
	}

	/**
	 * Maps action command names to buttons. main fills the "update" entry, and processUpdate and
	 * its dialogs read it back to reach the button from outside the Swing setup code.
	 */
	private static HashMap buttonPool = new HashMap();
}
