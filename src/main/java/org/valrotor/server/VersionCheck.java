/*
 * Asks a remote status service whether this server's version is current and holds the answer in a
 * single shared instance. ping sends the app version plus OS name and version as URL parameters,
 * then parses the JSON reply. It stores the reply's Status.stableVersion and Status.outdated and
 * notifies registered listeners. startInterval repeats ping on a background timer. The getters
 * return defaults until a ping succeeds.
 */
package org.valrotor.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class VersionCheck {

	private String stableVersion;
	private static VersionCheck ourInstance = new VersionCheck();
	private Boolean outdated;
	private List listeners = new ArrayList();

	private VersionCheck() {

	}

	public void ping() {
		try {

			String query = "";

			// Each parameter starts with "&", so the string can be appended directly after
			// currentVersion below.
			query = query + "&os.name=" + URLEncoder.encode(System.getProperties().get("os.name").toString(), "UTF-8");
			query = query + "&os.version=" + URLEncoder.encode(System.getProperties().get("os.version").toString(), "UTF-8");


			URL url = new URL(Server.PING_URL + "&currentVersion=" + Server.APP_VERSION + query);
			TimedLog.println("ping " + url.toString());

			URLConnection conn = url.openConnection();

			// Connect fails after 2.5 seconds and a stalled read after 10 seconds, so a ping never
			// blocks indefinitely.
			conn.setConnectTimeout(2500);
			conn.setReadTimeout(10000);

			InputStream inputStream = conn.getInputStream();
			String json = "";
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators.
					json = json + line;
				}
			}

			JSONObject jobj = (JSONObject) new JSONParser().parse(json);

			JSONObject status = (JSONObject) jobj.get("Status");

			stableVersion = (String) status.get("stableVersion");
			outdated = (Boolean) status.get("outdated");
			if (outdated) {
				TimedLog.println("using outdated version, stable version is " + stableVersion);
			}

			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				ActionListener listener = (ActionListener) it.next();
				// Listeners run on the caller's thread, which is the timer thread when started by
				// startInterval.
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ping"));
			}
		} catch (Exception ex) {
			TimedLog.println("ping failed");
			ex.printStackTrace();
		}

	}


	public void startInterval(long period) {

		// Each call creates a new timer. The first ping runs after one period, not immediately.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				VersionCheck.getInstance().ping();
			}
		}, period, period);
	}

	public void addEventListener(ActionListener listener) {
		listeners.add(listener);
	}





	public Boolean isOutdated() {
		// Reports false until a ping has stored a value.
		return outdated != null ? outdated : false;
	}


	public static VersionCheck getInstance() {
		return ourInstance;
	}

	public String getStableVersion() {
		return stableVersion != null ? stableVersion : "unknown";
	}
}
