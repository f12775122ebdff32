/*
 * Runs a TCP server. startServer launches a ServerThread that opens a ServerSocket on the given
 * port, accepts connections in a loop and wraps each in a ClientLink. Each link's run() is queued
 * on a worker pool, where it reads chunks from the socket and passes them to the link's
 * ReadListener. Meanwhile the link's own ClientSendThread drains the link's queue onto the
 * socket's output stream. The accept loop hands each link to the ClientConnectListener as a
 * ClientLinkApi, through which callers attach a reader and send bytes, and stopServer closes the
 * server socket so the blocked accept ends.
 */
package com.galbedex.rcsdk.socket;

import com.galbedex.rcsdk.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TcpServer {
	public ServerThread serverThread = null;
	
	public TcpServer() { }

	/**
	 * Returns true as soon as the thread starts; a failure to open the port happens later on that
	 * thread and is only logged.
	 */
	public boolean startServer(int port, ClientConnectListener clientConnectListener){
		serverThread = new ServerThread(port, clientConnectListener);
		serverThread.start();
		return true;
	}
	
	/**
	 * 结束服务熟悉
	 */
	public void stopServer(){
		// Before startServer there is no thread, and this does nothing.
		if (serverThread != null) {
			serverThread.interrupt();
		}
	}

	public static class ServerThread extends Thread {
		public boolean running = false;
		public ClientConnectListener listener;
		public int port;
		/**
		 * With an unbounded queue the pool never grows past its 4 core threads, so at most 4 links
		 * are read at once. A fifth link's run() waits in the queue, though its sender thread is
		 * already running.
		 */
		public ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 8, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		public ServerSocket serverSocket = null;

		public ServerThread(int port, ClientConnectListener clientConnectListener) {
			listener = clientConnectListener;
			this.port = port;
		}

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}

		@Override
		public void interrupt() {
			running = false;

			// Closing the socket makes a blocked accept() throw, and the loop catches that before
			// it sees running is false.
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.interrupt();
		}
		
		@Override
		public void run() {
			super.run();
			try {
				serverSocket = new ServerSocket(port);
				Logger.getInstance().log("create ServerSocket port:" + port);
			} catch (IOException e1) {
				// If the port cannot be opened, the accept loop is skipped and the thread ends.
				running = false;
				Logger.getInstance().log("err:" + e1);
			}
			
			while(running) {
				try {
					Logger.getInstance().log("wait link");
					Socket clientSocket = serverSocket.accept();
					ClientLink clientLink = new ClientLink(clientSocket);
					// The link is queued before the listener is told, so chunks read before
					// setReadListener is called find readListener null and are not delivered.
					workers.execute(clientLink);
					
					if (listener != null) {
						listener.onClientConnected(clientLink);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					Logger.getInstance().log("err:" + e2);
				}
			}
		}
	}

	public static class ClientLink implements Runnable, ClientLinkApi {
		
		public Socket socket;
		public LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
		public OutputStream output;
		public ReadListener readListener;
		public ClientSendThread sendThread;

		/**
		 * The sender thread starts at construction, and output is assigned here, so data sent
		 * before run() begins on a worker still goes out.
		 */
		public ClientLink(Socket socket) {
			sendThread = new ClientSendThread();
			sendThread.start();

			this.socket = socket;
			try { output = socket.getOutputStream(); } catch (IOException e) { Logger.getInstance().log("err:" + e); }
		}

		@Override
		public void run() {
			InputStream input = null;

			try {
				// The finally block below also runs when this check fails; input is then still
				// null, and its close throws and is ignored.
				if (socket.isConnected()) {
					input = socket.getInputStream();
					output = socket.getOutputStream();

					byte[] buffer = new byte[1024*4];
					int readCount = 0;
					// For a socket stream the loop ends at end of stream (-1) when the peer
					// closes; a read error goes to the catch.
					while((readCount = input.read(buffer)) > 0) {
						byte[] data = new byte[readCount];
						System.arraycopy(buffer, 0, data, 0, readCount);

						if (readListener != null) {
							readListener.onReadData(data);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				Logger.getInstance().log("err:" + e1);
			} finally {

				// Each close has its own try, so one failure does not skip the rest; stopping the
				// sender last ends this link's only other thread.
				try{ input.close(); } catch (Exception e2){ }
				try{ output.close(); } catch (Exception e2){ }
				try{ socket.close(); } catch (Exception e2){ }

				Logger.getInstance().log("close link");
				sendThread.interrupt();
			}
		}

		@Override
		public void sendData(byte[] data) {
			// Null and empty arrays are ignored.
			if (data == null || data.length == 0) return;
			try {
				Logger.getInstance().log("添加到发送队列");
				sendQueue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void setReadListener(ReadListener readListener) {
			this.readListener = readListener;
		}

		@Override
		public Socket getSocket() {
			return socket;
		}
		
		public class ClientSendThread extends Thread {
			public boolean running = false;

			public ClientSendThread() {
				super("TCPServer-SendDataThread");
			}

			@Override
			public synchronized void start() {
				// running is set before the thread starts so that the loop's first check sees
				// true.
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

				while(running) {
					try {
						// Blocks until data is queued; the interrupt from run()'s finally makes
						// take() throw, and the cleared flag ends the loop.
						byte[] data = sendQueue.take();
						Logger.getInstance().log("send data:" + Arrays.toString(data));
						try {
							output.write(data);
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
							Logger.getInstance().log("err:" + e);

							// After a failed write the socket is closed, which makes a blocked
							// read in run() throw and end that link as well; interrupt() then
							// stops this thread.
							try {
								socket.close();
							} catch (IOException e2) {
								Logger.getInstance().log("err:" + e2);
							}
							interrupt();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public interface ClientConnectListener {
		void onClientConnected(ClientLinkApi link);
	}
	
	public interface ClientLinkApi {
		void setReadListener(ReadListener readListener);
		void sendData(byte[] data);
		Socket getSocket();
	}
	
	public interface ReadListener {
		void onReadData(byte[] data);
	}
}
