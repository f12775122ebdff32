/*
 * Runs a datagram Android LocalSocket as a two-way channel. connect() binds it to the first name
 * for reading and connects it to the second for sending, then starts one reader thread and one
 * sender thread. The reader copies each received chunk and hands it to callOnReadData. sendData
 * only enqueues into sendQueue, and the sender thread writes the queued arrays to the socket's
 * output stream in order. Both threads use the socket field set by connect(), and disconnect() and
 * the reader share the connected flag under this object's lock.
 */
package com.galbedex.rcsdk.socket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.text.TextUtils;

import com.galbedex.rcsdk.common.error.SkyException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class LocalSocketComm extends CommBase {
	
	public LocalSocket socket = null;
	public String bindName = null;
	public String connectName = null;
	public boolean connected = true;
	/**
	 * Unbounded, so put() in sendData never waits for space; the sender thread is its only
	 * consumer.
	 */
	public final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();	//待发送的队列
	public SendDataThread sendThread;
	public ReadDataThread readThread;

	@Override
	public void connect(String[] connInfo) {
		// With fewer than two names, connect returns without reporting success or failure and
		// leaves the previous socket untouched.
		if (connInfo.length < 2) return;
		String readName = connInfo[0];
		String sendName = connInfo[1];
		
		bindName = readName;
		connectName = sendName;
		
		socket =  new LocalSocket(LocalSocket.SOCKET_DGRAM);
		try {
			// TextUtils.isEmpty treats null as empty, so a null or empty read name leaves the
			// socket unbound, and a null or empty send name leaves it unconnected.
			if (!TextUtils.isEmpty(readName)) {
				socket.bind(new LocalSocketAddress(readName));
			}

			if (!TextUtils.isEmpty(sendName)) {
				socket.connect(new LocalSocketAddress(sendName));
			}

			// The threads start only after bind and connect succeed, and they read the socket
			// field assigned just above.
			readThread = new ReadDataThread();
			readThread.start();
			
			sendThread = new SendDataThread();
			sendThread.start();
			
			connected = true;
			
			callOnConnectSuccess();
		} catch (Exception e) {
			// Failure is reported with code 0. If bind or connect throws, neither thread is
			// started, and the socket is closed.
			try { socket.close(); } catch (Exception e2) { }
			callOnConnectFail(new SkyException(0, e.getMessage()));
		}
	}

	@Override
	public void disconnect() {
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The null checks cover a disconnect() that comes before any successful connect().
		if (readThread != null) readThread.interrupt();
		if (sendThread != null) sendThread.interrupt();
		
		// The flag, checked and cleared under one lock with the read thread, stops a second report
		// of the same disconnect.
		synchronized (this) {
			if (connected) {
				connected = false;
				callOnDisconnect();
			}
		}
	}

	@Override
	public boolean isConnect() {
		// Before the first connect() the socket is null, so this returns false.
		if (socket == null) return false;
		return socket.isConnected() && connected;
	}

	@Override
	public void sendData(String[] reqInfo, byte[] reqData) {
		// Data passed before connect(), or as a null or empty array, is dropped without an error.
		if (socket == null) return;
		if (reqData == null || reqData.length == 0) return;
		try {
			sendQueue.put(reqData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class ReadDataThread extends Thread {
		public boolean running = false;
		public InputStream input;
		
		public ReadDataThread() {
			super("LocalSocketComm-ReadDataThread");
		}

		@Override
		public synchronized void start() {
			// running is set before the thread starts so that the loop's first check sees true.
			running = true;
			super.start();
		}

		@Override
		public void interrupt() {
			// Clearing the flag stops the outer loop only after the current read returns or
			// throws; interrupt() does not wake a blocked stream read.
			running = false;
			super.interrupt();
		}

		@Override
		public void run() {
			super.run();

			try {
				input = socket.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}

			while(running) {
				try {
					// Each pass uses a fresh 4096-byte buffer, and each chunk is copied into an
					// array of exactly readCount bytes, so a 10-byte read yields a 10-byte array.
					byte[] buffer = new byte[1024*4];
					int readCount = 0;
					// The inner loop ends when read returns 0 or -1; the outer loop then reads
					// again while running stays true.
					while ((readCount = input.read(buffer)) > 0) {
						byte[] data = new byte[readCount];
						System.arraycopy(buffer, 0, data, 0, readCount);

						callOnReadData(null, data);
					}
				} catch (Exception e) {
					// Any read error ends the read thread and reports the disconnect, unless
					// disconnect() has already reported it.
					running = false;
					synchronized (LocalSocketComm.this) {
						if (connected) {
							connected = false;
							callOnDisconnect();
						}
					}
				}
			}
		}
	}
	
	public class SendDataThread extends Thread {
		public boolean running = false;
		public OutputStream output;
		
		public SendDataThread() {
			super("LocalSocketComm-SendDataThread");
		}

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}

		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public void run() {
			super.run();

			try {
				output = socket.getOutputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}

			while(running) {
				try {
					// take() blocks until an array is queued. interrupt() makes it throw
					// InterruptedException, which is caught below, and the cleared running flag
					// then ends the loop.
					byte[] sendData = sendQueue.take();
					if (sendData != null && sendData.length > 0){
						output.write(sendData);
						output.flush();
					}
				} catch (Exception e) {
					// A failed write is printed and the array is not retried; the loop moves on to
					// the next queued item.
					e.printStackTrace();
				}
			}
		}
	}
}
