package jp.co.dorsazo.KEW6305.device.common;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The meter's frames as Device writes and reads them. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private static class Link extends Device {
		String sent;
		Link() {
			super(null, "KEW6305_0012", "00:1B:DC:06:30:12", new Handler(Looper.getMainLooper()));
		}
		void feed(String s) { rb_.put(s.getBytes(StandardCharsets.ISO_8859_1), -1); }
		@Override public boolean open() { return true; }
		@Override public void start() {}
		@Override public void close() {}
		@Override public void stop() {}
		@Override public int getState() { return STATE_CONNECTED; }
		@Override protected void sendPacket(byte[] b) { sent = new String(b, StandardCharsets.US_ASCII); }
		@Override protected void isStarted() {}
	}

	@Test
	public void sendFramesTheCommandWithLengthAndChecksum() {
		Link l = new Link();
		l.send("10", new byte[] {});
		// '0'+'0'+'7'+'1'+'0' = 0xF8; 7 bytes between STX and ETX
		assertEquals("\u000200710F8\u0003", l.sent);
		l.send("H4", "00000:00:0000000".getBytes());
		assertEquals("\u0002017H400000:00:000000028\u0003", l.sent);
	}

	@Test
	public void receivePacketReadsFramesAndDropsUnknownTypesAndBadChecksums() {
		Link l = new Link();
		// noise before STX is skipped; the 4-digit length frame carries a record
		l.feed("xx\u00021000CH4a,b6F\u0003");
		assertEquals("\u00021000CH4a,b6F\u0003", new String(l.receivePacket(100), StandardCharsets.US_ASCII));
		// a zero byte and a byte of 0x80 or more are data too
		l.feed("\u00021000DH4a\u0000\u00B0bF4\u0003");
		assertEquals("\u00021000DH4a\u0000\u00B0bF4\u0003", new String(l.receivePacket(100), StandardCharsets.ISO_8859_1));
		// a frame with a bad checksum is not taken
		l.feed("\u000200710FF\u0003");
		assertNull(l.receivePacket(100));
		l.feed("\u00022xx");
		assertNull(l.receivePacket(100));
		// nothing more within the time
		assertNull(l.receivePacket(100));
	}
}
