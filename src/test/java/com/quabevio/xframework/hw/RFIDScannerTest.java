/*
 * Runs RFIDScanner without hardware: each test writes frames to a temporary file that the
 * SerialPort stub opens as the device, starts a scan, and polls the result map until enough cards
 * arrive or about five seconds pass. The tests pin down frame and item layout, which frames are
 * skipped, failure to open, and that restarting or closing leaves no read thread.
 */
package com.quabevio.xframework.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RFIDScannerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A frame: head, length, device 7, command, sequence 1, payload, checksum. */
	private static byte[] frame(int cmd, int... payload) {
		// Length covers the whole frame from head to checksum: with nine payload bytes it is
		// 4+2+2+1+1+9+1 = 20.
		int length = 4 + 2 + 2 + 1 + 1 + payload.length + 1;
		ByteBuffer b = ByteBuffer.allocate(length);
		// ByteBuffer writes big-endian, so the head goes out as 02 03 04 05 and length and device
		// high byte first.
		b.putInt(0x02030405).putShort((short) length).putShort((short) 7).put((byte) cmd).put((byte) 1);
		for (int p : payload)
			b.put((byte) p);
		// The checksum byte is the sum of all preceding bytes, cut to 8 bits by the byte cast.
		int sum = 0;
		for (int i = 0; i < length - 1; i++)
			sum += b.get(i) & 0xFF;
		return b.put((byte) sum).array();
	}

	/** Starts a scanner on a device file holding the bytes and waits for the given number of cards. */
	private RFIDScanner scan(Handler handler, int cards, byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part);
		File device = folder.newFile();
		Files.write(device.toPath(), out.toByteArray());
		RFIDScanner scanner = new RFIDScanner(device.getPath(), 115200);
		scanner.SetRFIDHandle(handler);
		assertTrue(scanner.StartRFIDScan());
		for (int i = 0; i < 100 && scanner.GetRFIDResult().size() < cards; i++)
			Thread.sleep(50);
		// Closing comes before the checks, so the map must keep its items after the port is
		// closed.
		scanner.closeSerialPort();
		return scanner;
	}

	@Test
	public void scanListsEachCardAndTellsTheHandler() throws Exception {
		List<Integer> what = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper(), msg -> what.add(msg.what));
		// Each payload is a card count, then seven bytes per card: three-byte card number, status
		// byte, two-byte activator ID and RSSI byte, so 01 02 03 is card 66051 and 01 00 is
		// activator 256.
		Map<String, RFIDScanner.RFIDItem> tags = scan(handler, 3,
				frame(0x41, 2, 0x01, 0x02, 0x03, 0xA5, 0x00, 0x09, 0x40, 0x00, 0x00, 0x05, 0x5A, 0x01, 0x00, 0x20),
				frame(0x41, 1, 0x00, 0x00, 0x06, 0x00, 0x00, 0x01, 0x30)).GetRFIDResult();
		// Messages go to the main looper, which Robolectric runs only when idled, so the loop
		// idles until the scanner's first message lands.
		for (int i = 0; i < 100 && what.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(3, tags.size());
		assertTrue(what.contains(RFIDScanner.RFIDSCANNER_UPDATE_SCAN));
		RFIDScanner.RFIDItem a = tags.get("66051");
		assertEquals(66051, a.getCardNo());
		assertEquals(7, a.getDevice());
		assertEquals(0x41, a.getCommand());
		assertEquals(1, a.getSequence());
		assertEquals(9, a.getActivatorID());
		assertEquals(0x40, a.getRSSI());
		// 0xA5 = 1010 0101 and 0x5A = 0101 1010: each status bit once set, once clear
		assertEquals("1 0 1 0 0 2 1", flags(a));
		RFIDScanner.RFIDItem b = tags.get("5");
		assertEquals(256, b.getActivatorID());
		assertEquals(0x20, b.getRSSI());
		assertEquals("0 1 0 1 1 1 0", flags(b));
		assertEquals(0x30, tags.get("6").getRSSI());
	}

	/**
	 * Fields follow the status byte from its top bit down, as both expected strings show:
	 * activate, voltage low, tamper, button 1, button 2, a two-bit gain (bits 10 in 0xA5 give 2)
	 * and traverse in bit 0.
	 */
	private static String flags(RFIDScanner.RFIDItem item) {
		return item.getIsActivate() + " " + item.getIsVoltageLow() + " " + item.getIsTamper() + " "
				+ item.getIsButton1() + " " + item.getIsButton2() + " " + item.getGain() + " " + item.getIsTraverse();
	}

	@Test
	public void scanSkipsBadFramesReadsLongItemsHighCardsAndSplitHeads() throws Exception {
		byte[] badChecksum = frame(0x41, 1, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00);
		// Bumping the last byte leaves the frame well formed but its checksum wrong.
		badChecksum[badChecksum.length - 1]++;
		byte[] unknownCommand = frame(0x42, 1, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00);
		// Card bytes 80 00 01 come back as 8388609, keeping the top bit, and this item takes nine
		// bytes, ending with 0x11 as RSSI and 0x22 as RSSI high.
		byte[] longItem = frame(0x41, 1, 0x80, 0x00, 0x01, 0x00, 0x00, 0x00, 0x11, 0x22);
		// the next frame's head starts at byte 1022, so the first 1024-byte read splits it
		byte[] padding = new byte[1022 - badChecksum.length - unknownCommand.length - longItem.length];
		// A null handler must not stop the scan; only the long item and the last frame may yield
		// cards.
		Map<String, RFIDScanner.RFIDItem> tags = scan(null, 2, badChecksum, unknownCommand, longItem, padding,
				frame(0x41, 1, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00)).GetRFIDResult();

		assertEquals(2, tags.size());
		assertEquals(0x11, tags.get("8388609").getRSSI());
		assertEquals(0x22, tags.get("8388609").getRSSIHigh());
		assertTrue(tags.containsKey("3"));
	}

	@Test
	public void portThatCannotBeOpenedFails() throws Exception {
		try {
			// The SerialPort stub opens the path as a file, so a missing path throws
			// FileNotFoundException, an IOException.
			new RFIDScanner(new File(folder.getRoot(), "missing").getPath(), 115200);
			throw new AssertionError("no IOException");
		} catch (IOException expected) {
		}

		File device = folder.newFile();
		RFIDScanner scanner = new RFIDScanner(device.getPath(), 115200);
		assertTrue(device.delete());
		assertFalse(scanner.StartRFIDScan());
		assertFalse(ShadowLog.getLogsForTag("RFIDScannerError").isEmpty());
	}

	@Test
	public void startAgainAndCloseEndTheReadThread() throws Exception {
		// a read thread told to stop still takes 200 ms over its last message
		Handler slow = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Only a thread already told to stop is delayed, so a running scan sends its
				// messages as usual.
				if (Thread.interrupted()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					// Thread.interrupted cleared the flag, so it is set again for the read
					// thread's loop to notice that it should stop.
					Thread.currentThread().interrupt();
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		RFIDScanner scanner = new RFIDScanner(folder.newFile().getPath(), 115200);
		scanner.SetRFIDHandle(slow);
		scanner.StartRFIDScan();
		Thread.sleep(150);
		scanner.StartRFIDScan();
		// Counting right after the restart passes only if StartRFIDScan waits out the old thread's
		// 200 ms delay rather than just signalling it.
		assertEquals(1, readThreads());
		scanner.closeSerialPort();
		assertEquals(0, readThreads());
	}

	private static int readThreads() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getClass().getName().endsWith("$ReadThread"))
				count++;
		return count;
	}
}
