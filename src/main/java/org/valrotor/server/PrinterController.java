package org.valrotor.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;

/**
 * Prints on network ESC/POS printers. print returns null when the job was printed, else an error
 * code: 1 request unusable, 2 printer not reachable, 3 paper end, 4 connection lost while sending,
 * 5 printed without a status answer, 6 printed with paper near end.
 */
public class PrinterController {

	/**
	 * With remote image processing the clients send images already inside the ESC/POS data. With
	 * local processing this server turns the "image" of a job into a raster image.
	 */
	public static Boolean remoteImageProccessing = true;

	public static int readInputStreamWithTimeout(InputStream is, byte[] b, int timeoutMillis) throws IOException {
		int bufferOffset = 0;
		long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;

		while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < b.length) {
			int readLength = Math.min(is.available(), b.length - bufferOffset);

			if (readLength > 0) {
				int readResult = is.read(b, bufferOffset, readLength);
				if (readResult == -1) {
					break;
				}
				bufferOffset += readResult;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		return bufferOffset;
	}

	public static Integer print(JSONObject printer, Channel channel, String requestGuid) {
		if (printer == null || printer.get("ip") == null || printer.get("data") == null) {
			return 1;
		}

		String ip = printer.get("ip").toString();
		int port = (printer.get("port") != null ? Integer.parseInt(printer.get("port").toString()) : 9100);

		byte[] data;
		byte[] image = new byte[0];

		try {
			data = Server.decodeBase64(printer.get("data").toString());

			if (printer.get("image") != null) {
				if (remoteImageProccessing) {
					TimedLog.println("Image given, but image processing is remote");
					return 1;
				}

				image = rasterImage(Server.decodeBase64(printer.get("image").toString()));
			}
		} catch (Exception e) {
			TimedLog.println(e);
			return 1;
		}

		Socket socket = new Socket();

		try {
			socket.connect(new InetSocketAddress(ip, port), 5000);
		} catch (Exception e) {
			TimedLog.println("Printer not reachable: " + ip + ":" + port + " " + e);
			return 2;
		}

		try {
			OutputStream output = socket.getOutputStream();
			InputStream input = socket.getInputStream();

			// DLE EOT 4: real-time status of the paper roll sensor
			output.write(new byte[] {0x10, 0x04, 0x04});
			output.flush();

			byte[] status = new byte[1];
			int statusLength = readInputStreamWithTimeout(input, status, 500);

			if (statusLength == 1 && (status[0] & 0x60) != 0) {
				TimedLog.println("Printer reports paper end: " + ip);
				return 3;
			}

			try {
				output.write(image);
				output.write(data);
				output.flush();
			} catch (IOException e) {
				TimedLog.println("Printer connection lost: " + ip + " " + e);
				return 4;
			}

			if (statusLength == 0) {
				return 5;
			}

			if ((status[0] & 0x0C) != 0) {
				return 6;
			}

			return null;
		} catch (IOException e) {
			TimedLog.println("Printer connection lost: " + ip + " " + e);
			return 4;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Turns a PNG, JPEG or GIF into the black-and-white raster image GS v 0. Dark pixels print,
	 * transparent ones stay blank.
	 */
	private static byte[] rasterImage(byte[] imageBytes) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
		if (image == null) {
			throw new IOException("Unknown image format");
		}

		int width = image.getWidth();
		int height = image.getHeight();
		int bytesPerRow = (width + 7) / 8;

		ByteArrayOutputStream raster = new ByteArrayOutputStream();
		raster.write(new byte[] {0x1D, 0x76, 0x30, 0x00, (byte) (bytesPerRow & 0xFF), (byte) (bytesPerRow >> 8), (byte) (height & 0xFF), (byte) (height >> 8)});

		for (int y = 0; y < height; y++) {
			for (int xByte = 0; xByte < bytesPerRow; xByte++) {
				int bits = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = xByte * 8 + bit;
					if (x < width) {
						int argb = image.getRGB(x, y);
						int luminance = (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
						if (((argb >>> 24) >= 128) && luminance < 128) {
							bits |= 0x80 >> bit;
						}
					}
				}
				raster.write(bits);
			}
		}

		return raster.toByteArray();
	}
}
