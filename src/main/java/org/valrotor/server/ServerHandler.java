/*
 * Serves the HTTP and WebSocket traffic of a Netty 3 pipeline. GET / renders a status page, GET
 * /json answers a JSONP call, GET /websocket upgrades the connection, POST / starts an update, and
 * POST /status reports its progress. JSONP calls and WebSocket text messages both end in
 * processData, which picks one handler by the first key, in a fixed order, that the request object
 * contains. It then builds a reply carrying success, version and any request_id or request_guid.
 * Three static maps are shared by every handler instance: upgraded channels by id, partial
 * WebSocket text per channel, and replies cached by request_guid. A channel must pass the
 * handshake in handleHttpRequest before its frames reach handleWebSocketFrame.
 */
package org.valrotor.server;

import com.sun.jna.Platform;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static org.jboss.netty.buffer.ChannelBuffers.copiedBuffer;
import static org.jboss.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static org.jboss.netty.handler.codec.http.HttpHeaders.isKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.OK;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;
import static org.jboss.netty.util.CharsetUtil.UTF_8;

/**
 * Extends Netty 3's upstream handler, so messageReceived and exceptionCaught are called for each
 * inbound message and failure on the channel.
 */
public class ServerHandler extends SimpleChannelUpstreamHandler {

	private static final String WEBSOCKET_PATH = "/websocket";
	private static final String JSON_PATH = "/json";
	/**
	 * Set by the last GET /websocket request this instance saw, and used to answer close frames. A
	 * close frame therefore relies on a handshake having been run on this same handler.
	 */
	private WebSocketServerHandshaker handshaker;

	/**
	 * Upgraded WebSocket channels keyed by their Integer channel id. Filled on a successful
	 * handshake, read by the status page, Broadcast and Info, and purged of closed or disconnected
	 * channels at the end of each uncached processData call.
	 */
	public static Map channelMap = new ConcurrentHashMap();
	/**
	 * Holds the text received so far for a WebSocket message still being sent, keyed by channel
	 * id. An entry exists only between a non-final frame and the final one, which removes it.
	 */
	public static Map channelFragments = new ConcurrentHashMap();
	/**
	 * Maps request_guid to an object holding the cached reply and its store time in milliseconds.
	 * LinkedHashMap keeps insertion order, which the expiry scan in processData depends on. The
	 * synchronized wrapper covers single calls, not iteration.
	 */
	public static Map responseCache = Collections.synchronizedMap(new LinkedHashMap());

	/**
	 * Routes a request by method and by exact path or prefix. Every matching branch sends its own
	 * response and returns, so only unmatched requests reach the 404 at the end. Example: GET
	 * /json?callback=f&data={"Ping":1} takes the JSONP branch, while GET /foo falls through to
	 * NOT_FOUND.
	 */
	private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req) throws Exception {

		if (req.getMethod() == HttpMethod.GET) {

			if(req.getUri().equals("/")) {

				HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);
				
				String body = "";
				body += "<h1><b>" + Server.lang("app.name") + "</b> " + Server.APP_VERSION + " <a href=\"javascript:window.location = window.location;\" class=\"reload button button-normal\">" + Server.lang("webview.refresh") + "</a></h1>";

                // The update form appears only when updates are enabled; submitting it POSTs to /,
                // which starts Server.processUpdate.
                if (Server.disableUpdate == false) {
                    body += "<form action=\"/\" method=\"POST\"><input type=\"submit\" class=\"button button-highlight\" value=\"" + Server.lang("update.search") + "\">";
                    VersionCheck updater = VersionCheck.getInstance();
                    // When VersionCheck reports a newer stable version, its number is shown next
                    // to the button.
                    if (updater.isOutdated() == true) {
                        body += " <span class=\"outdatedVersion\">" + Server.lang("update.stableversion") + ": " + updater.getStableVersion() + "</span>";
                    }
                    body += "</form><br><br>";
                }

				body += "<h2>" + Server.lang("server.connections") + ":</h2>";
				body += "<pre>";

				// Lists every channel still held in channelMap, including ones closed since the
				// last processData purge, which is how the CLOSED and DISCONNECTED tags can
				// appear.
				Iterator iterator = channelMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry)iterator.next();

					Channel channel = (Channel)pair.getValue();

					String remote_address = channel.getRemoteAddress().toString().replace("/", "");
					String[] remote_address_a = remote_address.split(":");
					remote_address = remote_address_a[0] + ":" + remote_address_a[1];

					body += "# " + channel.getId() + " (" + remote_address + ")" + (channel.isOpen() == false ? " CLOSED" : "") + (channel.isConnected() == false ? " DISCONNECTED" : "") + "\n";

				}

				if(channelMap.entrySet().size() == 0) {
					body += "* " + Server.lang("server.noconnections") + " *";
				}

				body += "</pre>";

				// Each detail is added only when present. An exception anywhere in this block
				// skips the remaining details, but what was already appended stays and the page is
				// still sent.
				try {
					Properties properties = System.getProperties();

					body += "<h2>" + Server.lang("server.system") + ":</h2>";
					body += "<pre>";

					// On Android a fixed os.name is shown in place of the JVM's os.* properties.
					if(Platform.isAndroid()) {
						body += "os.name: " + "Android" + "\n";
					} else {
						if(properties.get("os.name") != null)
							body += "os.name: " + properties.get("os.name") + "\n";

						if(properties.get("os.version") != null)
							body += "os.version: " + properties.get("os.version") + "\n";

						if(properties.get("os.arch") != null)
							body += "os.arch: " + properties.get("os.arch") + "\n";
					}

					if(properties.get("http.agent") != null)
						body += "http.agent: " + properties.get("http.agent") + "\n";

					if(properties.get("java.runtime.name") != null)
						body += "java.runtime.name: " + properties.get("java.runtime.name") + "\n";

					if(properties.get("java.runtime.version") != null)
						body += "java.runtime.version: " + properties.get("java.runtime.version") + "\n";

					if(properties.get("user.name") != null)
						body += "user.name: " + properties.get("user.name") + "\n";

					if(properties.get("user.dir") != null)
						body += "user.dir: " + properties.get("user.dir") + "\n";

					if(properties.get("java.class.path") != null)
						body += "java.class.path: " + properties.get("java.class.path") + "\n";
					
					// Looking up the host name can fail; its own catch lets the details after it
					// still be added.
					try {
						if(InetAddress.getLocalHost().getHostName() != null)
							body += "hostname: " + InetAddress.getLocalHost().getHostName() + "\n";
					} catch (Exception e) {

					}

					// Shows the filesystem path of the code source that Server was loaded from.
					if(Server.class.getProtectionDomain() != null)
						body += "location: " + Server.class.getProtectionDomain().getCodeSource().getLocation().getFile() + "\n";

					body += "processors: " + Runtime.getRuntime().availableProcessors() + "\n";
					// maxMemory returns Long.MAX_VALUE when the JVM has no heap limit, and that
					// case is shown as text instead of the number.
					body += "memory: " + (Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : Runtime.getRuntime().maxMemory() + " bytes") + "\n";

					body += "image processing: " + (PrinterController.remoteImageProccessing == true ? "remote" : "local") + "\n";

					body += "</pre>";

				} catch (Exception e) {

				}

				// Content length comes from the encoded buffer's byte count, not the string
				// length, so multi-byte UTF-8 characters are counted in full.
				ChannelBuffer buf = copiedBuffer(htmlFrame(body), UTF_8);

				response.setHeader(CONTENT_TYPE, "text/html; charset=UTF-8");
				HttpHeaders.setContentLength(response, buf.readableBytes());
				response.setContent(buf);

				sendHttpResponse(ctx, req, response);
				return;

			} else if(req.getUri().startsWith(JSON_PATH)) {

				// For a repeated key the last value wins, since the loop overwrites callback and
				// data for each value in order.
				Map<String, List<String>> params = new QueryStringDecoder(req.getUri()).getParameters();

				String callback = "";
				String data = "";

				if (!params.isEmpty()) {
					for (Map.Entry<String, List<String>> p: params.entrySet()) {
						String key = p.getKey();
						List<String> vals = p.getValue();

						for (String val : vals) {
							if(key.equals("callback")) {
								callback = val;
							}

							if(key.equals("data")) {
								data = val;
							}
						}
					}
				}

				// The callback name is echoed into the script, so only plain identifiers are accepted
				if(callback.equals("") || data.equals("") || !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
					// A missing callback or data, or a callback that is not an identifier, gets a
					// 400. sendHttpResponse fills in the status text as the body and closes the
					// connection.
					HttpResponse response = new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST);
					sendHttpResponse(ctx, req, response);
					return;
				}

				JSONParser parser = new JSONParser();

				try {

					// A parse error leads to the 400 below. A valid JSON value that is not an
					// object throws ClassCastException instead, which leaves this method and
					// reaches exceptionCaught.
					JSONObject request_j = (JSONObject) parser.parse(data);

					JSONObject response_j = processData(request_j, ctx.getChannel());

					// The JSON goes into a single-quoted script string, so its backslashes and quotes are escaped for it
					ChannelBuffer buf = copiedBuffer(callback + "('" + response_j.toJSONString().replace("\\", "\\\\").replace("'", "\\'") + "')", UTF_8);

					HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);

					// The body is a script call such as f('{"success":true,...}'), sent with
					// application/json as its type.
					response.setHeader(CONTENT_TYPE, "application/json");
					HttpHeaders.setContentLength(response, buf.readableBytes());
					response.setContent(buf);

					sendHttpResponse(ctx, req, response);

				} catch (ParseException pe) {
					// Logs the character position where parsing stopped before answering 400.
					TimedLog.println("position: " + pe.getPosition());
					TimedLog.println(pe);
					HttpResponse response = new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST);
					sendHttpResponse(ctx, req, response);
				}

				return;

			} else if(req.getUri().startsWith(WEBSOCKET_PATH)) {

				// Handshake
				WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req), null, false);
				// The factory returns null when the client's WebSocket version is not supported.
				// An unsupported-version response is then sent and the channel is not registered.
				this.handshaker = wsFactory.newHandshaker(req);

				if(this.handshaker == null) {
					wsFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
				} else {
					this.handshaker.handshake(ctx.getChannel(), req);
					// Only channels that completed the handshake enter channelMap, which makes
					// them Broadcast targets and Info entries.
					channelMap.put(ctx.getChannel().getId(), ctx.getChannel());
				}

				return;

			}



		} else if(req.getMethod() == HttpMethod.POST) {

			// Answers with a page that polls /status every second. The update starts only after
			// this page has been handed to the channel.
			if(req.getUri().equals("/")) {

				HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);

				String body = "";
				body += "<h1><b>" + Server.lang("app.name") + "</b> " + Server.APP_VERSION + " <a href=\"javascript:window.location = window.location;\" class=\"reload button button-normal\">" + Server.lang("webview.refresh") + "</a></h1>";

				body += "<br><br><i id=\"update-status\">" + Server.lang("update.searching") + "</i><br><br>";

				body += "<script>";
				// The script maps the /status JSON to a message. updating shows a wait note, and
				// downloading overrides it. updating false without error stops polling as success,
				// while an error stops it as failure. A 404 stops polling, and every other state,
				// including pending requests, shows the restarting text.
				body += "var interval = setInterval(function() { " +
					" var xhttp = new XMLHttpRequest();\n" +
					"  xhttp.onreadystatechange = function() {" +
					"    if (this.readyState == 4 && this.status == 200) {" +
					"      var json = JSON.parse(this.responseText); " +
                    "     var text; " +
                    "      if (json.updating) { text = '" + Server.lang("update.pleasewait") + "'; } " +
                    "     if (json.downloading) { text = '" + Server.lang("update.downloading") + "'; } " +
					"     if (json.updating === false && !json.error) { text = '" + Server.lang("update.successed.title") + "'; clearInterval(interval); } else if (json.error) { text = '" + Server.lang("update.failed.title") + ": ' + json.error; clearInterval(interval); } " +
					"     document.getElementById(\"update-status\").innerHTML = text;" +
					"    } else if (this.readyState == 4 && this.status == 404) {" +
					"      document.getElementById(\"update-status\").innerHTML = \"" + Server.lang("update.status.notsupported") + "\"; clearInterval(interval);" +
					"    } else {" +
					"      document.getElementById(\"update-status\").innerHTML = \"" + Server.lang("update.restarting") + "\";" +
					"    }" +
					"  };" +
					"  xhttp.open(\"POST\", \"/status\", true);" +
					"  xhttp.send();" +
					"}, 1000)";

				body += "</script>";

				ChannelBuffer buf = copiedBuffer(htmlFrame(body), UTF_8);

				response.setHeader(CONTENT_TYPE, "text/html; charset=UTF-8");
				HttpHeaders.setContentLength(response, buf.readableBytes());
				response.setContent(buf);

				sendHttpResponse(ctx, req, response);

				Server.processUpdate();

				return;
			} else if(req.getUri().equals("/status")) {

				// Reports the three Server update flags the polling page reads. This path is
				// handled only for POST, so GET /status gets 404.
				HttpResponse response = new DefaultHttpResponse(HTTP_1_1, OK);

				JSONObject data = new JSONObject();
				data.put("updating", Server.updating);
				data.put("downloading", Server.downloading);
				data.put("error", Server.updateError);

				ChannelBuffer buf = copiedBuffer(data.toString(), UTF_8);

				response.setHeader(CONTENT_TYPE, "text/json; charset=UTF-8");
				HttpHeaders.setContentLength(response, buf.readableBytes());
				response.setContent(buf);

				sendHttpResponse(ctx, req, response);

				return;

            }

		}

		// Reached by any method other than GET or POST, and by any path no branch handles.
		HttpResponse response = new DefaultHttpResponse(HTTP_1_1, NOT_FOUND);
		sendHttpResponse(ctx, req, response);

		return;
	}

	private String getWebSocketLocation(HttpRequest req) {
		return "ws://" + req.getHeader(HttpHeaders.Names.HOST) + WEBSOCKET_PATH;
	}

	/**
	 * Wraps a body fragment in a full UTF-8 HTML document with the title and inline styles used by
	 * both pages; the body is inserted unchanged.
	 */
	private String htmlFrame(String body) {

		String html = "";

		html += "<!doctype html>\n";
		html += "<html>\n";
		html += "<head>\n";
		html += "    <meta charset=\"utf-8\">\n";
		html += "    <title>" + Server.lang("app.name") + " " + Server.APP_VERSION + "</title>\n";
		html += "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n";
		html += "\t <style>\n";
		html += "\t    body { " +
				"          background: #f3efeb; " +
				"          font-family: \"Arial\", \"Helvetica\", sans-serif; " +
				"          max-width: 800px;\n" +
				"           margin: 10px auto; " +
				"          padding: 10px; " +
				"      } " +
				"      .button { " +
				"          position: relative;\n" +
				"           display: inline-block;\n" +
				"           vertical-align: top;\n" +
				"           height: 36px;\n" +
				"           line-height: 35px;\n" +
				"           padding: 0 20px;\n" +
				"           font-size: 13px;\n" +
				"           color: white;\n" +
				"           text-align: center;\n" +
				"           text-decoration: none;\n" +
				"           cursor: pointer;" +
				"\t\t\tborder: none;" +
				"\t    } " +
				"      .button-highlight { " +
				"          background: #5ca934;\n" +
				"\t    }" +
				"\t    .button-normal {" +
				"\t\t\tbackground: #a7a7a7;\n" +
				"\t    }" +
				"       .button:hover { " +
				"          opacity: 0.7;" +
				"       } " +
				"      .outdatedVersion { " +
				"          color: #ee0000; " +
				"          line-height: 36px; " +
				"          font-weight: bold;" +
				"\t\t\tmargin-left: 0.5em;" +
				"       } " +
				"      .reload {" +
				"\t\t    float: right;" +
				"       }" +
				"\t    h1 { " +
				"          font-size: 1.2em; " +
				"          font-weight: normal; " +
				"      } " +
				"      h2 { " +
				"          padding-bottom: 0;\n" +
				"           font-size: 1em;\n" +
				"           margin-bottom: 0;\n" +
				"           margin-top: 20px;" +
				"           line-height: 1em;" +
				"       }" +
				"\t\tpre { " +
				"          overflow: auto;\n" +
				"           padding: 10px;\n" +
				"           background: white;\n" +
				"           border: 1px solid #999; " +
				"          margin: 10px 0px; " +
				"      }";
		html += "    </style>\n";
		html += "</head>\n";
		html += "<body>\n";

		html += body;

		html += "</body>\n";
		html += "</html>";

		return html;
	}

	private void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
		// Generate an error page if response status code is not OK (200).
		if (res.getStatus().getCode() != 200) {

			// The status line text becomes the body, e.g. "404 Not Found", and the content length
			// is set to match it.
			res.setContent(copiedBuffer(res.getStatus().toString(), UTF_8));

			HttpHeaders.setContentLength(res, res.getContent().readableBytes());
		}

		// Send the response and close the connection if necessary.
		ChannelFuture f = ctx.getChannel().write(res);
		// The connection closes once the write completes if the client did not ask for keep-alive
		// or the status is not 200; otherwise it stays open for the next request.
		if (isKeepAlive(req) == false || res.getStatus().getCode() != 200) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * Handles one decoded request for both transports. A cached request_guid returns the stored
	 * reply at once. Otherwise at most one branch runs, for the first key present in the order
	 * Printer, Card, CardInput, Pager, Dispenser, Ping, Broadcast, Info, Update, Fiscalization,
	 * PnP. A request with none of these keys still gets a reply, with success false. The common
	 * fields, caching and purges then follow.
	 */
	public static JSONObject processData(JSONObject request_j, Channel channel) {
		Boolean success = false;
		JSONObject response_j = new JSONObject();

        // A repeated request_guid returns the earlier reply object itself. Its handler does not
        // run again, the purges below are skipped, and the success and version fields are those
        // from the first call.
        if (request_j.containsKey("request_guid") && responseCache.containsKey(request_j.get("request_guid").toString())) {
            JSONObject cacheObj = (JSONObject)responseCache.get(request_j.get("request_guid").toString());
            response_j = (JSONObject)cacheObj.get("response");
            TimedLog.println("Response get from cache " + request_j.get("request_guid").toString());
            return response_j;
        }

		try {

			if(request_j.containsKey("Printer")) {

				// PrinterController.print returns an error code or null. Null, or a code of 5 or
				// above, counts as success. For example, 7 gives success true with error 7, while
				// 3 gives success false with error 3.
				Integer error = PrinterController.print((JSONObject)request_j.get("Printer"), channel, request_j.containsKey("request_guid") ? request_j.get("request_guid").toString() : null);

				if(error == null || error >= 5) {
					success = true;
				}

				if(error != null) {
					response_j.put("error", error);
				}

			} else if(request_j.containsKey("Card")) {

				// The card request object is changed in place. request_id and request_guid from
				// the outer request are copied into it, as null when absent.
				JSONObject opiRequest = (JSONObject)request_j.get("Card");
				opiRequest.put("request_id", request_j.get("request_id"));
				opiRequest.put("request_guid", request_j.get("request_guid"));

				// A null reply from OpiController means failure, and Card is then stored as null.
				JSONObject opiResponse = OpiController.request(opiRequest, channel, request_j.containsKey("request_guid") ? request_j.get("request_guid").toString() : null);

				if(opiResponse != null) {
					success = true;
				}

				response_j.put("Card", opiResponse);

			} else if(request_j.containsKey("CardInput")) {

				JSONObject opiInput = (JSONObject)request_j.get("CardInput");

				// Stores the input under its RequestID in OpiServer.responseInputs, with a null
				// input stored as an empty string. Without both keys nothing is stored and success
				// stays false.
				if(opiInput.containsKey("RequestID") && opiInput.containsKey("input")) {
					OpiServer.responseInputs.put(opiInput.get("RequestID").toString(), opiInput.get("input") != null ? opiInput.get("input").toString() : "");
					success = true;
				}

			} else if(request_j.containsKey("Pager")) {

				// Here null from PagerController means success, the opposite of the Card and
				// Dispenser branches.
				if(PagerController.request((JSONObject)request_j.get("Pager"), channel, request_j.containsKey("request_guid") ? request_j.get("request_guid").toString() : null) == null) {
					success = true;
				}

			} else if(request_j.containsKey("Dispenser")) {

				JSONObject dispenserResponse = DispenserController.request((JSONObject)request_j.get("Dispenser"), channel, request_j.containsKey("request_guid") ? request_j.get("request_guid").toString() : null);

				if(dispenserResponse != null) {
					success = true;
				}

				response_j.put("Dispenser", dispenserResponse);

			} else if(request_j.containsKey("Ping")) {

				success = true;

			} else if(request_j.containsKey("Broadcast")) {

				// The Broadcast object is forwarded unchanged to other upgraded channels. When
				// Return is present, the sender's channel id is first added under that key.
				JSONObject broadcast_j = (JSONObject)request_j.get("Broadcast");

                if(request_j.containsKey("Return")) {
                    broadcast_j.put("Return", channel.getId().toString());
                }

				Iterator iterator = channelMap.entrySet().iterator();
				while(iterator.hasNext()) {

					Map.Entry pair = (Map.Entry)iterator.next();

					Channel rChannel = (Channel)pair.getValue();

                    TimedLog.println(rChannel.getRemoteAddress().toString().replace("/", ""));

                    if(request_j.containsKey("Receivers")) {
                        TimedLog.println(((JSONObject)request_j.get("Receivers")).toJSONString());
                    }

					String remote_address = rChannel.getRemoteAddress().toString().replace("/", "");
					String[] remote_address_a = remote_address.split(":");

					if(request_j.containsKey("Receivers") && !((JSONObject)request_j.get("Receivers")).containsKey(remote_address_a[0]) && !((JSONObject)request_j.get("Receivers")).containsKey(rChannel.getId().toString()) || channel.getId() == rChannel.getId() || rChannel.isOpen() == false || rChannel.isConnected() == false) continue;

                    TimedLog.println("Sending broadcast to channel " + rChannel.getId() + " from channel " + channel.getId());

					rChannel.write(new TextWebSocketFrame(broadcast_j.toJSONString()));

				}

				// Success is reported even when no channel received the message.
				success = true;

			} else if(request_j.containsKey("Info")) {

				// Returns the same system details as the status page, as JSON fields. Unlike the
				// page, an exception here reaches the outer catch and turns the whole reply into
				// an error.
				JSONObject info = new JSONObject();
				info.put("name", Server.APP_NAME);
				info.put("version", Server.APP_VERSION);
				info.put("disableUpdate", Server.disableUpdate);
				info.put("remoteImageProccessing", PrinterController.remoteImageProccessing);

				Properties properties = System.getProperties();

				if(Platform.isAndroid()) {
					info.put("os.name", "Android");
				} else {
					if(properties.get("os.name") != null)
						info.put("os.name", properties.get("os.name"));

					if(properties.get("os.version") != null)
						info.put("os.version", properties.get("os.version"));

					if(properties.get("os.arch") != null)
						info.put("os.arch", properties.get("os.arch"));
				}

				if(properties.get("http.agent") != null)
					info.put("http.agent", properties.get("http.agent"));

				if(properties.get("java.runtime.name") != null)
					info.put("java.runtime.name", properties.get("java.runtime.name"));

				if(properties.get("java.runtime.version") != null)
					info.put("java.runtime.version", properties.get("java.runtime.version"));

				if(properties.get("user.name") != null)
					info.put("user.name", properties.get("user.name"));

				if(properties.get("user.dir") != null)
					info.put("user.dir", properties.get("user.dir"));

				if(properties.get("java.class.path") != null)
					info.put("java.class.path", properties.get("java.class.path"));

				try {
					if(InetAddress.getLocalHost().getHostName() != null)
						info.put("hostname", InetAddress.getLocalHost().getHostName());
				} catch (Exception e) {

				}

				if(Server.class.getProtectionDomain() != null)
					info.put("location", Server.class.getProtectionDomain().getCodeSource().getLocation().getFile());

				info.put("processors", Runtime.getRuntime().availableProcessors());
				info.put("memory", Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : Runtime.getRuntime().maxMemory() + " bytes");

				response_j.put("Server", info);

				JSONObject clients = new JSONObject();

				Iterator iterator = channelMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry pair = (Map.Entry) iterator.next();

					Channel rChannel = (Channel)pair.getValue();

					if(rChannel.isOpen() == false || rChannel.isConnected() == false) continue;

					JSONObject client = new JSONObject();

					String local_address = rChannel.getLocalAddress().toString().replace("/", "");
					String[] local_address_a = local_address.split(":");

					client.put("local", local_address_a[0]);
					client.put("local_port", local_address_a[1]);

					String remote_address = rChannel.getRemoteAddress().toString().replace("/", "");
					String[] remote_address_a = remote_address.split(":");

					client.put("remote", remote_address_a[0]);
					client.put("remote_port", remote_address_a[1]);

					// Clients is keyed by channel id.
					clients.put(rChannel.getId(), client);
				}

				response_j.put("Clients", clients);

				success = true;

            } else if(request_j.containsKey("Update") && Server.disableUpdate == false) {

				// Runs only when updates are enabled. With updates disabled, an Update request
				// falls through to the later keys and, lacking them, replies with success false.
				Server.processUpdate();

				success = true;

			} else if(request_j.containsKey("Fiscalization")) {

                // The type field picks the Germany or France controller, whose reply replaces
                // response_j entirely. Success is then true unless the reply contains an error
                // key.
                JSONObject fiscalization_j = (JSONObject)request_j.get("Fiscalization");

                if(fiscalization_j.containsKey("type") && fiscalization_j.get("type").toString().equals("Germany")) {
                    response_j = FiscalizationGermanyController.execute(fiscalization_j);
                } else if(fiscalization_j.containsKey("type") && fiscalization_j.get("type").toString().equals("France")) {
                    response_j = FiscalizationFranceController.execute(fiscalization_j);
                } else {
                    response_j.put("error", "invalid fiscalization type");
                }

                success = !response_j.containsKey("error");

			} else if(request_j.containsKey("PnP")) {

				// The controller's reply replaces response_j, and success is set to true whatever
				// that reply contains.
				response_j = PlugandplayController.execute((JSONObject)request_j.get("PnP"));

				success = true;

			}

		} catch (Exception e) {
			// An exception from any branch becomes an error field holding its message; fields the
			// branch had already added stay in the reply.
			response_j.put("error", e.getMessage());
			TimedLog.println(e);

			success = false;
		}

		// These fields go on every computed reply and overwrite any that a handler returned under
		// the same names.
		response_j.put("version", Server.APP_VERSION);
        response_j.put("disableUpdate", Server.disableUpdate);
		response_j.put("success", success);

		if(request_j.containsKey("request_id"))
			response_j.put("request_id", request_j.get("request_id"));

        // Only requests with a request_guid are cached. The whole reply is kept, including version
        // and success, together with its store time in milliseconds.
        if(request_j.containsKey("request_guid")) {
            response_j.put("request_guid", request_j.get("request_guid"));
            TimedLog.println("Response set to cache " + request_j.get("request_guid").toString());
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("response", response_j);
            cacheObj.put("time", System.currentTimeMillis());
            responseCache.put(request_j.get("request_guid").toString(), cacheObj);
        }

		// Remove closed or disconnected channels
		HashMap removeChannelUsers = new HashMap();
		// Runs on every uncached processData call from any channel, so a closed channel stays in
		// channelMap, and on the status page, until the next such call.
		Iterator iteratorClean = channelMap.entrySet().iterator();
		while(iteratorClean.hasNext()) {
			Map.Entry pairClean = (Map.Entry)iteratorClean.next();

			Channel rChannel = (Channel)pairClean.getValue();
			Integer rUser = (Integer)pairClean.getKey();

			if(rChannel.isOpen() == false || rChannel.isConnected() == false) {
				removeChannelUsers.put(rUser, true);
			}
		}

		Iterator removeItChannelUsers = removeChannelUsers.entrySet().iterator();
		while(removeItChannelUsers.hasNext()) {
			Map.Entry pairRem = (Map.Entry)removeItChannelUsers.next();
			Integer rUser = (Integer)pairRem.getKey();

			channelMap.remove(rUser);
			TimedLog.println("Channel map remove " + rUser);
		}

        // Remove old responses from cache
        HashMap removeResponseCache = new HashMap();
        Iterator iteratorRemove = new ArrayList(responseCache.entrySet()).iterator(); // a copy, as other threads add to the cache
        while(iteratorRemove.hasNext()) {
            Map.Entry pairResponseCache = (Map.Entry)iteratorRemove.next();
            JSONObject rObj = (JSONObject)pairResponseCache.getValue();
            String rGuid = (String)pairResponseCache.getKey();

            // With the one-hour cutoff of 3,600,000 ms, an entry stored 61 minutes ago is removed,
            // while one stored 59 minutes ago ends the scan.
            if(Long.parseLong(rObj.get("time").toString()) >= System.currentTimeMillis()-60*60*1000) break; // entries are in insertion order, so stop at the first one that has not expired
            if(Long.parseLong(rObj.get("time").toString()) < System.currentTimeMillis()-60*60*1000) {
                removeResponseCache.put(rGuid, true);
            }
        }

        Iterator removeItResponseCache = removeResponseCache.entrySet().iterator();
        while(removeItResponseCache.hasNext()) {
            Map.Entry pairResponseCache = (Map.Entry)removeItResponseCache.next();
            String rGuid = (String)pairResponseCache.getKey();

            responseCache.remove(rGuid);
            TimedLog.println("Response cache remove " + rGuid);
        }

		return response_j;
	}

	/**
	 * Any exception raised while handling a message on this channel prints its stack trace and
	 * closes the channel; this includes the ClassCastException from a non-object JSON payload. A
	 * closed WebSocket channel leaves channelMap at a later processData purge.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		e.getCause().printStackTrace();
		e.getChannel().close();
	}

	/**
	 * Only HttpRequest and WebSocketFrame messages are handled; any other message type is ignored.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest) {
			handleHttpRequest(ctx, (HttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		}
	}

	/**
	 * Answers close frames through the handshaker, and pings with a pong carrying the same data.
	 * Text and continuation frames are joined per channel until the final frame. The full text is
	 * then parsed and passed to processData, and the reply goes back as one text frame. Other
	 * frame types, such as binary, are logged and dropped.
	 */
	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
		// Check for closing frame
		if (frame instanceof CloseWebSocketFrame) {
			this.handshaker.close(ctx.getChannel(), (CloseWebSocketFrame) frame);
			return;
		} else if (frame instanceof PingWebSocketFrame) {
			ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
			return;
		} else if (!(frame instanceof TextWebSocketFrame) && !(frame instanceof ContinuationWebSocketFrame)) {

			try {
				// The exception carries the frame's class name into the log. It is caught right
				// here, so the frame is dropped and the channel stays open.
				throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass().getName()));
			} catch (UnsupportedOperationException ue) {
				TimedLog.println(ue);
				return;
			}
		}

		// Holds the earlier text for this channel, or empty when this frame starts a new message.
		String fragment = (channelFragments.containsKey(ctx.getChannel().getId()) ? (String)channelFragments.get(ctx.getChannel().getId()) : "");
		String text = "";
		if(frame instanceof TextWebSocketFrame) {
			text = ((TextWebSocketFrame) frame).getText();
		} else if (frame instanceof ContinuationWebSocketFrame) {
			text = ((ContinuationWebSocketFrame) frame).getText();
		}

		// Example: a non-final text frame {"Pi is stored, and a final continuation frame ng":1}
		// completes {"Ping":1}, which is then parsed.
		if(frame.isFinalFragment() == true) {
			String newString = fragment + text;

			channelFragments.remove(ctx.getChannel().getId());

			// The log shows at most the first 100 characters of the message.
			TimedLog.println(String.format("CHANNEL FINAL    %s, length: %s --- %s", ctx.getChannel().getId(), newString.length(), newString.substring(0, Math.min(newString.length(), 100))));

			JSONParser parser = new JSONParser();

			try {

				// A payload that is not valid JSON is logged and gets no reply. A valid non-object
				// value throws ClassCastException, which reaches exceptionCaught and closes the
				// channel.
				JSONObject request_j = (JSONObject) parser.parse(newString);

				JSONObject response = processData(request_j, ctx.getChannel());
                newString = response.toJSONString();

                TimedLog.println(String.format("CHANNEL WRITE    %s, length: %s --- %s", ctx.getChannel().getId(), newString.length(), newString.substring(0, Math.min(newString.length(), 100))));

                ctx.getChannel().write(new TextWebSocketFrame(newString));

			} catch (ParseException pe) {
				TimedLog.println("position: " + pe.getPosition());
				TimedLog.println(pe);
			}

			return;

		} else {
			// Non-final frames only accumulate; nothing is parsed or answered until the final
			// fragment arrives.
			channelFragments.put(ctx.getChannel().getId(), fragment + text);
			TimedLog.println(String.format("CHANNEL CONTINUE %s, length: %s --- %s", ctx.getChannel().getId(), text.length(), text.substring(0, Math.min(text.length(), 100))));

			return;
		}

	}

}
