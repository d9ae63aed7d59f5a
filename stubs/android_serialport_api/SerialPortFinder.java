/* Stand-in for the serial-port device library's port finder; RFIDScanner only creates it. */
package android_serialport_api;

/**
 * Empty here, unlike the library's finder, which lists serial devices.
 */
public class SerialPortFinder {
}
