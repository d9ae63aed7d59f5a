/*
 * Stand-in for the serial-port device library, so that hw/RFIDScanner runs without the device:
 * the device path is opened as a file (a regular file of received bytes or a pseudo-terminal).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private static FileInputStream openInput;

	private final FileInputStream mInputStream;
	private final FileOutputStream mOutputStream;

	/**
	 * Baud rate and flags are ignored here; the library's SerialPort passes both to its native
	 * open to set up the port.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		mInputStream = new FileInputStream(device);
		mOutputStream = new FileOutputStream(device, true);
		openInput = mInputStream;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void close() {
		if (openInput == mInputStream)
			openInput = null;
		try {
			mInputStream.close();
			mOutputStream.close();
		} catch (IOException e) {
		}
	}

	/** Reads what the open port has; with nothing waiting, waits about 100 ms and returns 0 or less. */
	public static int readdata(byte[] buffer) {
		int size = -1;
		FileInputStream in = openInput;
		try {
			if (in != null)
				size = in.read(buffer);
		} catch (IOException e) {
		}
		if (size <= 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}
}
