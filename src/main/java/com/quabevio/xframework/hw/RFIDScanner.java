/*
 * Reads tag reports from a serial reader and keeps the latest record for each card number. The
 * constructor opens the port; StartRFIDScan gets its streams and starts ReadThread. ReadThread
 * appends incoming bytes to a 1 MiB buffer, finds complete framed packets, checks their checksums
 * and decodes the tag lists of command 0x41 into RFIDItem objects in a concurrent map. After each
 * pass it posts RFIDSCANNER_UPDATE_SCAN to the handler set through SetRFIDHandle, so a UI can read
 * the shared map from GetRFIDResult. closeSerialPort stops the thread before closing the port.
 */
package com.quabevio.xframework.hw;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortFinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class RFIDScanner {

	/**
	 * Value of Message.what posted after every parse pass.
	 */
	public static final int RFIDSCANNER_UPDATE_SCAN = 1001;
	
	/**
	 * One decoded tag entry, filled field by field by ReadThread from a 0x41 frame.
	 */
	public class RFIDItem
	{
		private int nDevice;
		private int nCommand;
		private int nSequence;
		private short usIsActivate;			//0表示未激活，1表示激活（当使用激活后检查的时候，该位必须为1）
		private short usIsVoltageLow;			//0表示正常电压，1表示低电压
		private short usIsTamper;				//每为1 表示标签被拿下来过
		private short usIsButton1;				//按钮，默认为0，1表示有按压，并有上报
		private short usIsButton2;				//按钮，默认为0，1表示有按压，并有上报
		private short usGain;				//增益，默认为0
		private short usIsTraverse;			//默认为0，减速带使用
		private short usActivatorID;			//接触的检测的ID号
		private short usRSSI;					//信号强度值
		private short usRSSIHigh;				//信号强度值（当卡类型高字节为0x04时有效）
		private int nCardNo;					//卡序列号
		/**
		 * Set when the item is built during decoding, not when its bytes arrived.
		 */
		private Date dateReceive = new Date();
		
		
		public Date getReceiveDate(){
			return dateReceive;
		}

		
		public int getDevice() {
			return nDevice;
		}
		public void setDevice(int nDevice) {
			this.nDevice = nDevice;
		}
		public int getCommand() {
			return nCommand;
		}
		public void setCommand(int nCommand) {
			this.nCommand = nCommand;
		}
		public int getSequence() {
			return nSequence;
		}
		public void setSequence(int nSequence) {
			this.nSequence = nSequence;
		}
		public short getIsActivate() {
			return usIsActivate;
		}
		public void setIsActivate(short usIsActivate) {
			this.usIsActivate = usIsActivate;
		}
		public short getIsVoltageLow() {
			return usIsVoltageLow;
		}
		public void setIsVoltageLow(short usIsVoltageLow) {
			this.usIsVoltageLow = usIsVoltageLow;
		}
		public short getIsTamper() {
			return usIsTamper;
		}
		public void setIsTamper(short usIsTamper) {
			this.usIsTamper = usIsTamper;
		}
		public short getIsButton1() {
			return usIsButton1;
		}
		public void setIsButton1(short usIsButton1) {
			this.usIsButton1 = usIsButton1;
		}
		public short getIsButton2() {
			return usIsButton2;
		}
		public void setIsButton2(short usIsButton2) {
			this.usIsButton2 = usIsButton2;
		}
		public short getGain() {
			return usGain;
		}
		public void setGain(short usGain) {
			this.usGain = usGain;
		}
		public short getIsTraverse() {
			return usIsTraverse;
		}
		public void setIsTraverse(short usIsTraverse) {
			this.usIsTraverse = usIsTraverse;
		}
		public short getActivatorID() {
			return usActivatorID;
		}
		public void setActivatorID(short usActivatorID) {
			this.usActivatorID = usActivatorID;
		}
		public short getRSSI() {
			return usRSSI;
		}
		public void setRSSI(short usRSSI) {
			this.usRSSI = usRSSI;
		}
		public short getRSSIHigh() {
			return usRSSIHigh;
		}
		public void setRSSIHigh(short usRSSIHigh) {
			this.usRSSIHigh = usRSSIHigh;
		}
		public int getCardNo() {
			return nCardNo;
		}
		public void setCardNo(int nCardNo) {
			this.nCardNo = nCardNo;
		}

		
		
	}	
	
	private SerialPortFinder mSerialPortFinder = new SerialPortFinder();
	private SerialPort mSerialPort = null;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	/**
	 * Kept so getSerialPort can reopen the same port after closeSerialPort.
	 */
	private String m_strPort = "";
	private int m_nBaud = 0;

	private Handler handler = null;
	
	/**
	 * Holds received bytes across passes; between passes its position marks the end of bytes not
	 * yet parsed.
	 */
	private ByteBuffer rfidBuffer;
	
	/**
	 * Shared between the reader thread, which writes, and callers of GetRFIDResult, which read.
	 */
	private ConcurrentHashMap<String , RFIDItem> rfidRT = new ConcurrentHashMap<String , RFIDItem>(100);

	/**
	 * With no handler set, passes run but nothing is posted.
	 */
	public void SetRFIDHandle(Handler _handler){
	
		handler = _handler;
	
	}
	
	
	/**
	 * Returns the live map itself, which the reader thread keeps updating.
	 */
	public ConcurrentHashMap<String , RFIDItem> GetRFIDResult(){
		
		return rfidRT;
		
	}
	
	/**
	 * Throws if the port can't be opened, so a constructed scanner already holds an open port.
	 */
	public RFIDScanner(String sPath , int nBaud) throws InvalidParameterException, SecurityException, IOException{
		rfidBuffer = ByteBuffer.allocateDirect(1024*1024);
		
		m_strPort = sPath;
		m_nBaud = nBaud;
		this.getSerialPort();
	}	
	
	/**
	 * Opens a port only when none is held, so repeated calls return the same instance until
	 * closeSerialPort clears it.
	 */
	private SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException{
		
		if(mSerialPort==null){
			
			String path = m_strPort;
		
			int baudrate = m_nBaud;

			/* Open the serial port */
			mSerialPort = new SerialPort(new File(path) , baudrate , 0);

		}
		return mSerialPort;
	}
	
	public void closeSerialPort() {
		// The read thread is stopped and waited for, so no pass runs on a closed port.
		if (mReadThread != null) {
			mReadThread.interrupt();
			try {
				mReadThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared when it threw.
				Thread.currentThread().interrupt();
			}
		}
		if (mSerialPort != null) {
			mSerialPort.close();
			// Cleared so the next getSerialPort opens a fresh port.
			mSerialPort = null;
			
		}
	}	
	
	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				
				byte[] buffer = new byte[1024];
				
				// Ends the thread when StartRFIDScan never fetched the streams.
				if (mInputStream == null)
					break;

					// With fewer than 12 bytes free, all kept bytes, partial frames included, are
					// dropped and filling restarts at 0.
					if(rfidBuffer.remaining()<12){
						rfidBuffer.clear();
					}
					
					int size = SerialPort.readdata(buffer);
					
					// A non-positive result appends nothing, but the pass still rescans kept bytes
					// and posts an update.
					if (size > 0) {

						rfidBuffer.put(buffer, 0, size);

					}
						
					// The end of valid data; the limit stays at capacity, so every bound check
					// uses this value instead.
					int nOldPosition = rfidBuffer.position();

					rfidBuffer.position(0);
										
					// Each pass rescans from 0 up to the end of received data. A frame is a 4-byte
					// head 0x02030405, a 2-byte unsigned length covering the whole frame, then
					// 2-byte device, command, sequence, payload and a 1-byte checksum. Fewer than
					// 4 bytes can't hold a head, so they wait for the next read.
					while(nOldPosition-rfidBuffer.position()>=4){	
					
					//READ PACKET
					rfidBuffer.mark();
					int nHead = rfidBuffer.getInt();
					if(nHead != 0x02030405){
						rfidBuffer.reset();
						// Not a head here, so the scan moves one byte forward to find the next
						// head.
						rfidBuffer.get();
						continue;
					}else{
						
						// Head and length need 6 bytes from the frame start; fewer means waiting
						// for more data.
						if(nOldPosition-(rfidBuffer.position()-4)<6){
							rfidBuffer.reset();
							break;
						}
						//LENGTH ,把长度读出来
						int nLength = rfidBuffer.getShort() & 0xFFFF;
						
						//长度至少包含包头、长度、设备、命令、序号和校验
						if(nLength < 4 + 2 + 2 + 1 + 1 + 1){
							// An impossible length means a false head; resync one byte past its
							// start.
							rfidBuffer.reset();
							rfidBuffer.get();
							continue;
						}
						
						//SEE IF 可以读的长度到了
						
						if(nOldPosition-(rfidBuffer.position()-6)<nLength){
							// Rewinds to the head so the whole frame is parsed again once its last
							// bytes arrive.
							rfidBuffer.reset();
							break;
						}
																				
						//先看CHECKSUM对了没
						long nCheckSum = 0;
						// The checksum is the frame's last byte: for a frame at 0 with length 14,
						// it is byte 13.
						long nCheckSumIn = rfidBuffer.get( rfidBuffer.position()  - 6  + nLength  - 1) & 0xFF;//校验处理
						
						//SN 一直算到数据包处理之前
						for(int i= rfidBuffer.position()  - 6 ;i< rfidBuffer.position() - 6 + nLength  - 1 ;i++){
							
							byte bTmp = rfidBuffer.get(i);
							// Sums every byte from the head up to, but not including, the checksum
							// byte.
							nCheckSum += bTmp & 0xFF ;//进行byte到int的按位转换并加和
							
						}
						
						// Only the low 8 bits are compared: a sum of 0x2A5 must match a checksum
						// of 0xA5.
						if( (nCheckSum % 256) != nCheckSumIn ){
							Log.i("RFIDBufferError" , "CheckSum Error");
							// Skips the whole bad frame rather than one byte.
							rfidBuffer.position(rfidBuffer.position() - 6 + nLength );
							continue;
						}
						
						
						//处理数据包，see 数据收集器协议
						
						//A区域
						int nDevice = rfidBuffer.getShort();
						
						//command
						int nCmd = rfidBuffer.get() & 0xFF;
						
						//Sequence
						int nSeq = rfidBuffer.get() & 0xFF;
						int nCount = 0;
						
						int nResult = 0;
						
						//CMD 不同 需要分别处理
						if(nCmd == 0x41){
							
							//必须知道自己在处理什么类型的tag，不一样长度的
							
							//number
							nCount = rfidBuffer.get() & 0xFF;
							
							//里边还有多个tag信息
							int nOffset = (nLength - 4)  - 2 - 2 - 1 - 1 - 1;
							// Payload between sequence and checksum: its first byte is the tag
							// count, the rest whole items. Length 26 gives 15, and 14 fits two
							// 7-byte items; length 28 gives 17, and 16 fits two 8-byte items. 7 is
							// tested first, so a size fitting both is read as 7-byte items.
							int nItemSize = 0;
							//可能是7可能是8
							if(((nOffset -1 ) % 7) == 0){
								nItemSize = 7;
							}else if(((nOffset -1) % 8)==0){
								nItemSize = 8;
							}
							
							// If neither size fits, no items are read, the checksum byte isn't
							// consumed and the scan resumes from the current position.
							if(nItemSize > 0){
								
								// Caps the count so reading never runs past the item bytes.
								nCount = Math.min(nCount, (nOffset -1)/nItemSize);
								
									for(int i=0;i<nCount;i++){
										
										RFIDItem item = new RFIDItem();
										item.setDevice(nDevice);
										item.setCommand(nCmd);
										item.setSequence(nSeq);										
										
										// Three bytes form the unsigned card number.
										// For example, 01 02 03 gives 66051.
										int nCardNo = rfidBuffer.getShort() & 0xFFFF;
										
										nCardNo = nCardNo << 8;
										
										nCardNo |= rfidBuffer.get() & 0xFF;
										
										//8BIT status
										int btTmp = rfidBuffer.get() & 0xFF;
										
										//是否激活
										nResult = btTmp >> 7;
										
										// Status bits from the top: 7 activated, 6 low voltage, 5
										// tamper, 4 button 1, 3 button 2, 2-1 gain, 0 traverse;
										// each shift brings the wanted bit to bit 7 before
										// masking. 0xC6 gives activated 1, low voltage 1, gain 3,
										// the rest 0.
										if(nResult==1){
											item.setIsActivate((short) 1);
										}else{
											item.setIsActivate((short) 0);
										}
										
										//是否低能
										nResult = btTmp << 1;
										nResult = (nResult & 0x80) >> 7;
										if(nResult==1){
											item.setIsVoltageLow((short) 1);
										}else{
											item.setIsVoltageLow((short) 0);
										}	
										
										//是否有拆打
										nResult = btTmp << 2;
										nResult = (nResult & 0x80) >> 7;
										if(nResult==1){
											item.setIsTamper((short) 1);
										}else{
											item.setIsTamper((short) 0);
										}	
										
										//	按钮1
										nResult = btTmp << 3;
										nResult = (nResult & 0x80) >> 7;
										if(nResult==1){
											item.setIsButton1((short) 1);
										}else{
											item.setIsButton1((short) 0);
										}											
										
										//	按钮2
										nResult = btTmp << 4;
										nResult = (nResult & 0x80) >> 7;
										if(nResult==1){
											item.setIsButton2((short) 1);
										}else{
											item.setIsButton2((short) 0);
										}				
										
										//	增益
										nResult = btTmp << 5;
										nResult = (nResult & 0xC0) >> 6;
										// Both branches store the same two-bit value, 0 to 3.
										if(nResult==1){
											item.setGain((short) nResult);
										}else{
											//设为普通增益
											item.setGain((short) nResult);
										}		
										
										//穿过标识
										nResult = btTmp << 7;
										nResult = (nResult & 0x80) >> 7;
										if(nResult==1){
											item.setIsTraverse((short) 1);
										}else{
											item.setIsTraverse((short) 0);
										}		
										
										//激活检测器ID
										item.setActivatorID(rfidBuffer.getShort());
										
										//RSSI
										item.setRSSI( (short) (rfidBuffer.get() & 0xFF));
										
										item.setCardNo(nCardNo);
										
										// Only 8-byte items carry this byte; for 7-byte items
										// RSSIHigh stays 0.
										if(nItemSize ==8){
											
											item.setRSSIHigh((short) (rfidBuffer.get() & 0xFF));
											
										}
									
									// Keyed by the decimal card number, so a later report replaces
									// the earlier one; nothing here removes entries.
									rfidRT.put(String.valueOf(nCardNo) ,item );
									
							}
							//CS
							rfidBuffer.get();
							}
						}else{
							// For other commands the position stays after the sequence byte and
							// the scan continues from there.
							Log.i("RFIDBufferError" , "UnKonw CMD: "+nCmd);
						}	
						
					} 
					}

					//上次收到的长度
					int nTmpPosition = nOldPosition - rfidBuffer.position();
					// nTmpPosition is the count of unparsed bytes; compact moves them to the front
					// and the position is reset to their end so the next read appends.
					rfidBuffer.compact();
					rfidBuffer.position(nTmpPosition);
					
					// Posted after every pass, even when no frame was decoded.
					if ( handler!=null){
						
						Message msg = Message.obtain(); 
						msg.what = RFIDSCANNER_UPDATE_SCAN ; //标志消息的标识 
						handler.sendMessage(msg);
						
					}	

			}
		}
	}	

	/** Returns false, and logs why, where the port can't be opened and no scan runs. */
	public boolean StartRFIDScan() {

		if (mSerialPort != null) {
			// closeSerialPort stops and waits for the old thread before the port is closed.
			closeSerialPort();
		}

		try {
			// Reopens the port, since closeSerialPort cleared the field.
			mSerialPort = getSerialPort();	
			mOutputStream = mSerialPort.getOutputStream();
			// ReadThread ends at once if this stream is null.
			mInputStream = mSerialPort.getInputStream();

			/* Create a receiving thread */
			mReadThread = new ReadThread();
			
			mReadThread.start();
			return true;
			
		} catch (SecurityException e) {
			// Each failure is only logged, with a Chinese message naming its kind: permission,
			// unknown or configuration.
			DisplayError("权限不足");
		} catch (IOException e) {
			DisplayError("未知错误");
		} catch (InvalidParameterException e) {
			DisplayError("配置错误");
		}	
		return false;

	}
	
	/**
	 * Logs at error level under the tag RFIDScannerError.
	 */
	private void DisplayError(String sMessage){
		Log.e("RFIDScannerError" , sMessage);
	}
	
}
