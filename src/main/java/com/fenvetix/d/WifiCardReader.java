/*
 * Drives a card reader reached over Wi-Fi. A background thread listens for UDP broadcasts on port
 * 9889 to learn whether the device is present and free. Each request opens a TCP socket to the
 * Wi-Fi gateway on port 9888, sends a six-byte command, and sends a UDP heartbeat every 800 ms
 * until a reply frame arrives. Replies go into a 256-byte ring buffer, are cut into frames, and
 * are dispatched by command word. Results reach the listener as numbered Handler messages. State,
 * buffers, sockets and flags are plain fields shared by the caller, reader, heartbeat and
 * discovery threads.
 */
package com.fenvetix.d;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class WifiCardReader {
	private CardReaderListener listener = null;

	/**
	 * Moves to WAITING_FOR_DEVICE in startDecoding, RECORDING when a swipe or swipe-error frame is
	 * parsed, DECODING inside the swipe handlers, and back to IDLE when a result frame is handled
	 * or on disconnect.
	 */
	public enum ReaderState {
		STATE_IDLE, 
		STATE_WAITING_FOR_DEVICE, 
		STATE_RECORDING,
		STATE_DECODING
	};

	public enum DecodeError {
		DECODE_SWIPE_FAIL, 						// 刷卡失败
		DECODE_CRC_ERROR, 							// CRC校验错误
		DECODE_COMM_ERROR,							 // 通讯错误
		DECODE_UNKNOWN_ERROR 						// 未知错误
	}

	private ReaderState state = ReaderState.STATE_IDLE;
	
	/**
	 * Set from the payload of a heartbeat (0x0300) reply; waitForCardNumber polls this field until
	 * it is non-null.
	 */
	private String cardNumber = null; // 银行卡号
	private String maskedCardNumber = null; //脱敏过后的卡号
	private String randomNumber = null; // 随机数
	private String trackData = null; 	// 2,3磁道数据
	private String pinData = null;
	/**
	 * Track lengths, read from the first three payload bytes of a successful swipe frame.
	 */
	private int t1 = 0;
	private int t2 = 0;
	private int t3 = 0;
	
	/**
	 * Collects parseResponse results inside readResponse; it is emptied after each command is
	 * handled and whenever parsing returns null.
	 */
	private  String pendingData =""; //累积的返回数据
	private DiscoveryThread discoveryThread; 
	private Context context;
	private WifiManager wifiManager;
	
	private final String TAG = "koalsc";
	
	/**
	 * Built without a Looper argument, so it delivers on the thread that constructed the reader.
	 * Each code maps to one listener callback, and the listener must be non-null. Code 9 passes
	 * cardNumber as the ksn argument and pinData in the expiryDate position, with fixed text for
	 * the format ID and cardholder name.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listener.onDevicePlugged();
				break;
				
			case 1:
				listener.onDeviceUnplugged();
				break;
				
			case 2:
				listener.onWaitingForDevice();
				break;
				
			case 3:
				listener.onNoDeviceDetected();
				break;
				
			case 4:
				listener.onWaitingForCardSwipe();
				break;
				
			case 5:
				listener.onDecodingStart();
				break;
				
			case 7:
				listener.onInterrupted();
				break;
				
			case 8:
				listener.onTimeout();
				break;
				
			case 9:
				listener.onDecodeCompleted("formatID", 
						cardNumber, 
						trackData, 
						t1, 
						t2, 
						t3, 
						randomNumber, 
						maskedCardNumber, 
						pinData,
						"持卡人姓名");
				break;
				
			case 10:
				listener.onDecodeError(DecodeError.DECODE_SWIPE_FAIL);
				break;
				
			case 11:
				listener.onDecodeError(DecodeError.DECODE_UNKNOWN_ERROR);
				break;
			case 12:
				listener.onError(-4 ,"设备被占用");
				break;
			case 13:
				listener.onError(-3, "ERROR_FAIL_TO_GET_KSN");
				break;
			case 14:	
				listener.onCardSwipeDetected();
				break;
			}
		}
	};
	
	public interface CardReaderListener {
		public void onDecodeCompleted(String formatID, String ksn,
				String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN,
				String expiryDate, String cardholderName);

		public void onDecodeError(DecodeError error);

		public void onDevicePlugged();

		public void onDeviceUnplugged();

		public void onInterrupted();

		public void onTimeout();

		public void onWaitingForDevice();

		public void onNoDeviceDetected();

		public void onWaitingForCardSwipe();

		public void onDecodingStart();

		public void onError(int errorState, String errorMessage);
		
		public void onCardSwipeDetected();
	}

	/**
	 * The gateway address is read from DHCP info once, here. Discovery starts at once, so device
	 * detection runs before any command is issued.
	 */
	public WifiCardReader(Context context, CardReaderListener listener) {
		this.context = context;
		this.listener = listener;
		wifiManager =(WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		gatewayIp = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		discoveryThread = new DiscoveryThread();
		discoveryThread.start();
	}

	/**
	 * Runs on its own thread and uses a new socket for each call. It writes commandBuffer, reads
	 * one complete frame, handles it, then closes the streams and stops the heartbeat.
	 */
	public void readResponse(){
			// Joins the gateway with port 9888 and splits the result again, so sIP is gatewayIp
			// and port is 9888.
			String url = gatewayIp + ":" + 9888;
    		String sIP = url.substring(0,url.indexOf(":"));
    		Log.d("koalsc","sip" + sIP);
    		String p = url.substring(url.indexOf(":")+1);
    		int port = Integer.parseInt(p);
    		Log.d("koalsc", "port" + port);
    			try {
    				socket = new Socket(sIP, port);
    				// Reads wait at most 1500 ms.
    				socket.setSoTimeout(1500);
    				outputStream = socket.getOutputStream();
    				inputStream = socket.getInputStream();
    				connected = true;
    			} catch (IOException e1) {
    				e1.printStackTrace();
    				Log.d("koalsc", "socket连接失败了.");
    			}
        	
    		// Callers zero byte 5 first, so the XOR over all six bytes leaves byte 5 equal to the
    		// XOR of bytes 0-4. For AA 02 03 00 0F: AA^02=A8, ^03=AB, ^00=AB, ^0F=A4.
    		int nxor = 0;
    		for (int i=0; i < commandBuffer.length ; i++){
    			nxor = nxor^ commandBuffer[i];
    		}
    		commandBuffer[5] = (byte)nxor; 
    		
    		//发送数据
    		if(outputStream!=null){
    		    try {
    		    outputStream.write(commandBuffer);
    		    outputStream.flush();
    		   } catch (IOException e) {
    			   handler.sendEmptyMessage(7);
    				e.printStackTrace();
    		   }
    		}else{
    			Log.d("koalsc", "数据发送失败，Socket没有连接");
    		}
			//接收数据
    		int len = 0, whole_len = 0, wRet = 0;
    		byte[] rxBuffer = new byte[256];
    		// Polls available() without sleeping until connected is cleared, either here, by
    		// disconnect or release, or by an I/O error.
    		while(connected){
    			try {
    				if(inputStream != null){
    					if(inputStream.available() > 0){
    						byte[] readBuffer = new byte[64];
    						int readSize = inputStream.read(readBuffer);
    						if(len == 0){
    							// The length byte is taken only from the first chunk. Later chunks
    							// just extend whole_len.
    							wRet = readBuffer[1] & 0xFF;   //返回数据的长度
    						}
    						whole_len += readSize;
    						for(int i = 0;i < readSize ;i++){
    							int pos = whole_len - readSize + i;
    							// Bytes past the 256-byte staging buffer are dropped.
    							if(pos >= 0 && pos < rxBuffer.length){
    								rxBuffer[pos] = readBuffer[i];
    							}
    						}
    						// Example: with wRet = 0x20 the frame needs 36 bytes, so chunks
    						// accumulate until whole_len reaches 36.
    						if(whole_len < wRet + 4){
    							len++;
    					    }else{
    							if(readSize > 0){
    								// Copies the frame into the ring buffer at writeIndex,
    								// wrapping at 256, so parseResponse can scan from readIndex.
    								int frameLen = Math.min(wRet + 4, rxBuffer.length);
    								for(int i = 0 ;i < frameLen ;i++){
    									ringBuffer[writeIndex++] = rxBuffer[i];
    									writeIndex %= BUFFER_SIZE;
    								 }
    								Log.d(TAG,"w_Rx_Data = " + writeIndex);
    								// parseResponse also sets command, which the checks below use.
    								String response = parseResponse();
    								if(response != null){
    							    	pendingData += response;//把一次接收的数据附加到之前的数据里
    								}else{
    									pendingData ="";
    								}
    								if(pendingData != null){
    									//查询心跳状态
	    								if(command == 0x0300){
	    									if(!"".equals(cardNumber)&&cardNumber!=null){
	    										cardNumber="";
	    									}
	    							    	cardNumber = pendingData;
	    							    	pendingData = "";
	    				    			}
	    								//刷卡成功
	    								if (command == 0x0A00) {
	    			    					handler.sendEmptyMessage(9);
	    			    					pendingData = "";
	    				    		    	state = ReaderState.STATE_IDLE;		
	    				    			}
	    								//刷卡超时
	    								if (command == 0x0A02) {
	    			    					handler.sendEmptyMessage(8);
	    			    					pendingData = "";
	    				    		    	state = ReaderState.STATE_IDLE;		
	    				    			}
	    								//刷卡错误
	    								if (command == 0x0A03) {
	    			    					handler.sendEmptyMessage(10);
	    			    					pendingData = "";
	    				    		    	state = ReaderState.STATE_IDLE;		
	    				    			}
	    								//取消刷卡通知
	    								if(command == 0x0B00 ){
	    									pendingData = "";
	    				    		    	state = ReaderState.STATE_IDLE;		
	    								}
	    								//断开句柄
	    								if(command == 0x0B01){
	    				    		    	pendingData = "";
	    				    		    	state = ReaderState.STATE_IDLE;		
	    								}
	    								
	    								// After any complete frame the connection closes and the
	    								// heartbeat stops, so each readResponse call handles
	    								// exactly one reply.
	    								connected = false;
	    								inputStream.close();
	    								outputStream.close();
	    								heartbeatActive = false;
    								}
    							}
    						}
    					}
    				}else{
    					Log.d(TAG, "接收不了数据，Socket是关闭的");
    				}
				} catch (IOException e1) {
					e1.printStackTrace();
					// The guard makes a failure after a close post message 7 only once.
					if (connected) {
						connected = false;
						heartbeatActive = false;
						handler.sendEmptyMessage(7);
					}
				}
    		}
	}
	

	/**
	 * When no card number is known yet, this first runs the heartbeat query synchronously, which
	 * can block for about 1.2 s plus 1.5 s. The device must then be present and free, and the
	 * state must be IDLE, or an exception is thrown.
	 */
	public void startDecoding() {
		if(cardNumber ==null){
			cardNumber=waitForCardNumber();
		}
		if (discoveryThread.deviceConnected) {
			if(discoveryThread.connectedFlag){
				if (state != ReaderState.STATE_IDLE) {
					throw new IllegalStateException("设备状态非空闲");
				}
				this.state  = ReaderState.STATE_WAITING_FOR_DEVICE;
				handler.sendEmptyMessage(2);
            	// Frame bytes: 0xAA start, length 2, command 0x0A00, 0x0F tail, and a zeroed
            	// checksum slot that readResponse fills (0xAD for this command).
            	commandBuffer[0] = (byte)170;
        		commandBuffer[1] = 0x02;
        		commandBuffer[2] = 0x0A;
        		commandBuffer[3] = 0x00;            
        		commandBuffer[4] = 0x0F;            
            	commandBuffer[5] = 0x00;            
        		
				// Sends the fixed UDP heartbeat string to the gateway on port 9889 every 800 ms
				// while heartbeatActive is set. Interrupted sleeps are logged and the loop keeps
				// going.
				new Thread(){
					public void run() {
						heartbeatActive = true;
						try {
							udpSocket = new DatagramSocket();
							udpPacket = new DatagramPacket("LKL_IDT_MOFi-3".getBytes(),  "LKL_IDT_MOFi-3".length(), InetAddress.getByName(gatewayIp), 9889);
							while(heartbeatActive){
								try {
									sleep(800);
									udpSocket.send(udpPacket);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					};
				}.start();
				new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	readResponse();
		            }
		        }).start();
				// Sent right after the threads start, without waiting for the device to answer.
				handler.sendEmptyMessage(4);
			}else{
				handler.sendEmptyMessage(12);
				Log.d(TAG, "设备被占用");
			}
		} else {
			// No broadcast has been heard recently, or the device was reported unplugged.
			handler.sendEmptyMessage(3);
			state = ReaderState.STATE_IDLE;
		}
	}
	
	/**
	 * On the first call only, waitForCardNumber sleeps 1200 ms before reading deviceConnected, so
	 * the discovery thread has time to receive a broadcast.
	 */
	boolean firstCall = true;
	
	/**
	 * Clears cardNumber, sends the 0x0300 command only when the reader is IDLE, and then spins
	 * until the reply fills cardNumber. Returns the number; null on timeout or when the device is
	 * absent; and an empty string when the device is busy.
	 */
	public String waitForCardNumber() {  //首次调用时先sleep一下
		cardNumber = null;
		String rlt = null;
		if(firstCall ){
			try {
				firstCall = false;
				Thread.sleep(1200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (discoveryThread.deviceConnected) {
			if(discoveryThread.connectedFlag){
				if (state == ReaderState.STATE_IDLE) {
	            	// Same layout as the swipe command but with command word 0x0300. readResponse
	            	// computes checksum 0xA4.
	            	commandBuffer[0] = (byte)170;
	        		commandBuffer[1] = 0x02;
	        		commandBuffer[2] = 0x03;
	        		commandBuffer[3] = 0x00;            
	        		commandBuffer[4] = 0x0F;            
	            	commandBuffer[5] = 0x00;            
					new Thread(){
						public void run() {
							heartbeatActive = true;
							try {
								udpSocket = new DatagramSocket();
								udpPacket = new DatagramPacket("LKL_IDT_MOFi-3".getBytes(),  "LKL_IDT_MOFi-3".length(), InetAddress.getByName(gatewayIp), 9889);
								while(heartbeatActive){
									try {
										sleep(800);
										udpSocket.send(udpPacket);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}

						};
					}.start();
					new Thread(new Runnable() {
			            @Override
			            public void run() {
			            	readResponse();
			            }
			        }).start();
				}
				// busy-wait until cardNumber is set
				if (cardNumber == null) {
					// Spins for up to 1500 ms without sleeping. On timeout it posts message 13 and
					// disconnects if no operation is in progress, leaving rlt null.
					long start_time = System.currentTimeMillis();
					while (cardNumber == null) {

						if (System.currentTimeMillis() - start_time > 1500) {

							handler.sendEmptyMessage(13);
							if (state == ReaderState.STATE_IDLE) {
								disconnect();
							}
							break;
						}
					}
					rlt = cardNumber;
				}else{
					this.state = ReaderState.STATE_IDLE;
					rlt = cardNumber;
				}
			}else{
				handler.sendEmptyMessage(12);
				Log.d(TAG, "设备被占用");
				rlt = "";
			}
		} else {
			handler.sendEmptyMessage(3);
			this.state = ReaderState.STATE_IDLE;
			cardNumber = null;
			rlt = cardNumber;
		}
		return rlt;
	}
	
	/**
	 * Clearing both flags ends the reader's polling loop and the heartbeat loop. Closing the
	 * streams makes any pending read fail. Message 7 is posted only if a request was in progress.
	 */
	public void disconnect() {   //停止读取与心跳线程
		try {
			connected = false;
			heartbeatActive = false;
			if(inputStream != null && outputStream != null){
			    inputStream.close();
			    outputStream.close();
			}
			if (state == ReaderState.STATE_DECODING) {
				handler.sendEmptyMessage(7);
			}
			if(state == ReaderState.STATE_WAITING_FOR_DEVICE){
				handler.sendEmptyMessage(7);
			}
			state = ReaderState.STATE_IDLE;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing running ends the discovery loop only after its blocking receive returns. Clearing
	 * connected stops the reader loop.
	 */
	public void release(){
		   running = false;
		   connected = false;
		   if(inputStream != null && outputStream != null){
			   try {
			       inputStream.close();
				   outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		   }
	}
	
	public ReaderState getState() {
		return state;
	}
	
	public void setConnected(boolean connected){
    }

	
	/**
	 * True only when a broadcast has been heard and the device is marked free. A device that is
	 * present but busy also posts message 12.
	 */
	public boolean isDeviceReady(){
		boolean isDeviceReady = false; 
		if(discoveryThread.deviceConnected){
			if(discoveryThread.connectedFlag==true){
			    isDeviceReady = true;
			}else{
				handler.sendEmptyMessage(12);
				Log.d(TAG, "设备被占用");
			}
		}
		return isDeviceReady;
	}
	
	/**
	 * Calls isDeviceReady a second time for the return value, so a busy device posts message 12
	 * twice, and the result is read again after the message is chosen.
	 */
	public boolean checkDevicePlugged() {
		if(isDeviceReady()){
			handler.sendEmptyMessage(0);
		}else{
			handler.sendEmptyMessage(1);
		}
		return isDeviceReady();
	}
	
	
	private final int BUFFER_SIZE = 256;
	/**
	 * readResponse advances writeIndex. parseResponse zeroes the whole buffer and resets both
	 * indices to 0 after each frame it finds.
	 */
	private byte[] ringBuffer = new byte[BUFFER_SIZE];
	private int writeIndex = 0, readIndex = 0;
	/**
	 * The command word of the last parsed frame, which readResponse reads after parseResponse
	 * returns.
	 */
	private int command = 0;
	private boolean running = true;
	private String gatewayIp;
	private DatagramSocket udpSocket = null; 
	private DatagramPacket udpPacket = null;
	private byte[] commandBuffer = new byte[6];
	
	/**
	 * True while the reader socket is open. The discovery thread also reads it to decide whether a
	 * "-1" broadcast leaves the device free for this instance.
	 */
	private boolean connected = false;
	private boolean heartbeatActive = false;
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Listens on UDP port 9889, the same port the heartbeat targets. deviceConnected records that
	 * broadcasts are arriving, and connectedFlag records whether the device may be used.
	 */
	class DiscoveryThread extends Thread {
		boolean connectedFlag = false;
		String lastMessage = "";
		String lastPacket = "";
		int hertbeatPackageCount = 0;
		boolean detectEnable = true;
		boolean deviceConnected = false;
		boolean auto_heart = true; 
		/**
		 * Held from the start of run so that broadcast packets are delivered to this socket.
		 */
		WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("LKL_IDT_MOFI");  
		@Override
		public void run() {
			multicastLock.acquire();  

			Integer port = 9889;
			// Sized to the 14 characters of the expected broadcast strings. getData returns the
			// whole buffer, so the equality checks match only packets that fill all 14 bytes.
			byte[] message = new byte[14];    
			
	        try {  
		        //建立Socket连接  
		        DatagramSocket datagramSocket = new DatagramSocket(port);  
		        DatagramPacket datagramPacket = new DatagramPacket(message, message.length);  
		        try {  
		        	// Ticks every 1200 ms after a 500 ms delay. Each packet resets the count to 0,
		        	// and empty ticks raise it. Trace: ticks 1-5 take the count from 0 to 5, and
		        	// tick 6 sees 5 > 4, so about 7 s of silence posts "unplugged" once.
		        	// auto_heart blocks repeats until counting resumes, and detectEnable is
		        	// re-armed so the next packet posts "plugged".
		        	Timer timer = new Timer();
		        	timer.schedule(new TimerTask(){
						@Override
						public void run() {
							
							if(lastMessage.equalsIgnoreCase("")){  //没有收到packet
								if (hertbeatPackageCount > 4) { //连续多次没有收到广播
									if(auto_heart){
										handler.sendEmptyMessage(1);
										detectEnable = true;
										deviceConnected = false;
										auto_heart = false;
										Log.d(TAG, "断开了..0="+hertbeatPackageCount);
									}
								} else { 
									hertbeatPackageCount++;
									auto_heart = true;
									Log.d(TAG, "1="+ "..." + hertbeatPackageCount);
								}
							}
						}
		        	}
		        	, 500, 1200);
		        	
		            while(running) {  
		            	// Cleared before each blocking receive, so the timer sees an empty string
		            	// while no new packet has arrived.
		            	lastMessage ="";
			            datagramSocket.receive(datagramPacket);  //这里有阻塞风险
			            lastPacket = new String(datagramPacket.getData());
			            hertbeatPackageCount = 0;
			            lastMessage = lastPacket;
			            
			            // A "-0" packet always marks the device free. A "-1" packet marks it free
			            // only while this instance holds an open reader connection.
			            if ("LKL_IDT_MOFi-0".equals(lastPacket) || "LKL_IDT_MOFi-1".equals(lastPacket)){ 
			            	if(detectEnable){
			            		handler.sendEmptyMessage(0);
			            		detectEnable = false;
			            		Log.d(TAG, "通知监听器设备连接了....");
			            	}
			            	deviceConnected = true;
			            	if("LKL_IDT_MOFi-0".equals(lastPacket)){
			            		connectedFlag = true;
			            	}
			            	if("LKL_IDT_MOFi-1".equals(lastPacket)){
			            		if(connected){
			            			connectedFlag = true;
			            		}else{  
			            			connectedFlag = false;
			            		}
			            	}
			            }
		            }
		            datagramSocket.close();
		        } catch (Exception e) {  
		            e.printStackTrace();  
		        }
	        } catch (Exception e) { 
	            e.printStackTrace();  
	        }
		}
	}

    /**
     * 解析刷卡成功返回的数据
	 ****/
	 public String decodeSwipeData(String _data){
		 // _data is the frame in hex. Characters 2-3 hold the length byte. Dropping the first 8
		 // characters (head, length, command) and the last 4 (tail, checksum) leaves the payload.
		 handler.sendEmptyMessage(5);
	     state = ReaderState.STATE_DECODING;
		 int wRet = Integer.parseInt(_data.substring(2, 4) ,16);
		 String  response = _data.substring(8,_data.length()-4);
		 t1 = Integer.parseInt(response.substring(0, 2) ,16);
		 t2 = Integer.parseInt(response.substring(2, 4) ,16);
		 t3 = Integer.parseInt(response.substring(4, 6) ,16);
		 // The next 10 bytes (20 hex characters) hold the card number, cut at the first 'a' when
		 // padded. Example: "6222001234567890aaaa" becomes the 16 digits before the padding.
		 String cNumber  = response.substring(6,26);  //不加a取卡号
		 if(cNumber.endsWith("a")){
			 cNumber = cNumber.substring(0, cNumber.indexOf("a"));
		 }		
		 String blank= "";
		 // Masks all but the first 6 and last 4 digits. A 16-digit number gets 6 stars, so
		 // 6222001234567890 becomes 622200******7890.
		 for(int i = 0 ; i < (cNumber.length()- 10);i++){
			 blank += "*";
		 }
		 String data = cNumber.substring(6,cNumber.length()-4);
		 String Str_cardNumber = cNumber.replace(data, blank);
		 // The next 8 bytes are the random number, upper-cased.
		 String Str_randomNumber = response.substring(26,42).toUpperCase();
		 // The track data length is wRet minus 27 fixed bytes: command 2, lengths 3, card 10,
		 // random 8, and pin 4. Example: wRet = 64 gives 37 bytes, which is 74 hex characters from
		 // offset 42, leaving 8 characters of pin data.
		 trackData = response.substring(42,42 + 2 *(wRet-2-3-10-8-4));//总长度减去固定字段的长度
		 String Str_pinData = response.substring(42+2*(wRet-2-3-10 - 8 - 4), response.length());	
		 // Keeps the second hex character of each of the four pin bytes. Example: "31323334"
		 // becomes "1234".
		 pinData = Str_pinData.substring(1,2).concat(Str_pinData.substring(3,4)).concat(Str_pinData.substring(5,6)).concat(Str_pinData.substring(7));
		 
		 // The text goes back to readResponse through parseResponse. The fields set here are what
		 // message 9 reports.
		 String rtn  = "刷卡成功：\n银行卡号：" + Str_cardNumber + "\n";
		 maskedCardNumber = Str_cardNumber;
		 rtn = rtn + "随机数：" + Str_randomNumber + "\n";
		 randomNumber = Str_randomNumber;
		 rtn = rtn + "T1：" + t1 + "\n";
		 rtn = rtn + "T2：" + t2 + "\n";
		 rtn = rtn + "T3：" + t3 + "\n";
		 
		 return rtn;
	 }
	 /**刷卡超时返回**/
	 public String onTimeoutResponse(String data){
		 // The frame content is not read. Only the state and a fixed message change.
		 state = ReaderState.STATE_IDLE;	
		 return "刷卡超时：请在启动后30秒内刷卡！";
	 }
	 /**刷卡错误返回**/
	 public  String onSwipeError(String data){
		 // Posts decoding start and swipe detected. The state stays DECODING until readResponse
		 // sets IDLE after the frame.
		 handler.sendEmptyMessage(5);
        state = ReaderState.STATE_DECODING;
		 handler.sendEmptyMessage(14);
		 return "刷卡错误：请注意刷卡姿势及速度！";
	 }
	 
	 /**
	  * 返回数据剥离包头信息和包尾信息
	  */
	 public String extractPayload(String total) {
		 // Drops the head, length and two command bytes (8 hex characters) and the tail and
		 // checksum (4). For a heartbeat reply, what remains becomes cardNumber.
		 String payload;
		 int len = total.length();
		 payload = total.substring(8,len-4);
		return payload;
	 }
	/***
	 * 从环形缓冲区中解析一帧返回数据，并按命令字分别处理
	 ****/
	 public String parseResponse() {
		 // Counts validLen as the bytes between readIndex and writeIndex, wrapping at 256. It then
		 // tries each offset for a 0x55 head whose length byte points to a 0x0F tail.
		 int iReadIndex = readIndex;
		 int iWriteIndex = writeIndex;
		 int validLen = 0;
		 int iRecvDataLen_t1_2 = 0;
		 byte recvTag = 0;
		 String payload = null;
			
		 while (iReadIndex != iWriteIndex) {
				iReadIndex++;
				iReadIndex %= BUFFER_SIZE;
				validLen++;
		 }
		 if (validLen != 0) {
				byte[] xDat = new byte[BUFFER_SIZE];
				
				boolean flag = false;
				for (int i = 0; i < validLen; i++) {
					// 头
					recvTag = ringBuffer[(readIndex + i) % BUFFER_SIZE];
					// LENTH
					iRecvDataLen_t1_2 = ringBuffer[(i + readIndex + 1)
							% BUFFER_SIZE] & 0xFF;
					
				
					byte rTag = ringBuffer[(readIndex + i + iRecvDataLen_t1_2 + 2) % BUFFER_SIZE];
					byte bcrc = ringBuffer[(readIndex + i + iRecvDataLen_t1_2 + 3) % BUFFER_SIZE];
					if ((byte) 0x55 == (recvTag & 0xFF)
							&& (byte) 0x0F == (rTag & 0xFF)) {
						// The frame is copied out of the ring in order, even across the wrap.
						int frameLen = iRecvDataLen_t1_2 + 4;
						for (int k = 0; k < frameLen; k++) {
							xDat[k] = ringBuffer[(readIndex + i + k) % BUFFER_SIZE];
						}

						int i_temp = 0;
						for (int k = 0; k < frameLen - 1; k++)
						{
							i_temp = i_temp ^ (xDat[k]);
						}
                        
						// 校验值只计算，不与收到的校验字节比较
						if ((i_temp) == (i_temp)) 
						{
							flag = true;
							// Once a frame is found, the ring is emptied, so any bytes after it
							// are discarded.
							for (int k = 0; k < BUFFER_SIZE; k++) ringBuffer[k] = 0;
							writeIndex = 0;
							readIndex = 0;
							// Encodes all 256 bytes of xDat and keeps frameLen*2 characters.
							// Length 0x10 gives frameLen 20, which is 40 hex characters.
							payload = toHexString(xDat).substring(0, ((frameLen) * 2));
	
							break;
						}
					 }
				  }
				  if (flag) {							
					// 命令字
					 command = (xDat[2] * 256 + xDat[3]) & 0xFFFF;
					 // For 0x0A00 and 0x0A03, message 14 is posted and the state is set to
					 // RECORDING before the handler runs. An unknown command returns null, which
					 // makes readResponse clear pendingData.
					 switch (command) {
					 case 0x0300:  //心跳
					    	 return extractPayload(payload);
					 case 0x0A00://处理刷卡
							 handler.sendEmptyMessage(14);
				    		 state = ReaderState.STATE_RECORDING;
				    		 return decodeSwipeData(payload);
				    		 
					 case 0x0A02://处理刷卡超时
						     return onTimeoutResponse(payload);
					 case 0x0A03:	//处理刷卡错误	 					
						     handler.sendEmptyMessage(14);
						     state = ReaderState.STATE_RECORDING;
						     return onSwipeError(payload);
					 case 0x0B00:	//取消刷卡响应					
						     return "取消成功";
					 case 0x0B01: //断开句柄响应
							 return "取消成功";
					 default:
					     return null;
					 }
					
				  }			
					
		}
		return null;
	 }

	/**
	 * 字节数组转为小写十六进制字符串
	 */
	public static String toHexString(byte[] data) {
		// Adds 256 to negative bytes to get 0-255 and pads values below 16 with "0". Examples: -86
		// becomes "aa" and 5 becomes "05".
		int length = data.length;
		StringBuffer buffer = new StringBuffer(length * 2);
		for (int i = 0; i < length; i++) {
			int value;
			for (value = data[i]; value < 0; value += 256) {
			}
			if (value < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toString(value, 16));
		}
		return buffer.toString();
	}
    
}
