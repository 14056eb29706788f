// Stand-in for a serial pager transmitter, on the far end of a socat pseudo-terminal pair.
// Start: socat pty,raw,echo=0,link=/dev/ttyUSB7 pty,raw,echo=0,link=/tmp/pager-other
//        java stubs/Pager.java /tmp/pager-other
// Reads PagerController's 5-byte frames (02 01 hi lo check, check = 01 ^ hi ^ lo) and prints the number called.
import java.io.FileInputStream;
import java.io.InputStream;

public class Pager {
	public static void main(String[] args) throws Exception {
		try (InputStream in = new FileInputStream(args[0])) {
			System.out.println("ready on " + args[0]);
			byte[] f = new byte[5];
			while (in.readNBytes(f, 0, 5) == 5) {
				int hi = f[2] & 0xff, lo = f[3] & 0xff;
				if (f[0] == 2 && f[1] == 1 && (f[4] & 0xff) == (1 ^ hi ^ lo)) {
					System.out.println("called " + (hi << 8 | lo));
				} else {
					System.out.printf("bad frame %02x %02x %02x %02x %02x%n", f[0], f[1], f[2], f[3], f[4]);
				}
			}
		}
	}
}
