/*
 * Runs a request/response packet protocol over a pair of streams. A single-thread executor loops
 * reading packets through the subclass's receivePacket and hands each one to a one-thread
 * scheduler, which also performs every write and every resend timeout. Outgoing packets get a
 * global sequence number, which is also their equality key, so a reply with the same number
 * cancels the pending timer and goes to the receiver registered for that request, or else to all
 * listeners. A CONNECT handshake sets connectionState from the device's reply, keep-alives go out
 * after a minute without sending, and a read error or a failed keep-alive leads to reconnect or a
 * full teardown after which the shut-down scheduler is not recreated.
 */
package com.peltanor.hardware.protocol;

import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.util.ListenableFuture;
import com.peltanor.util.SettableFuture;
import com.peltanor.util.SilentFuture;
import com.peltanor.util.SilentFutureListener;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HardwareProtocol {
	
	/**
	 * Counts requests with a receiver that ran out of retries; every third one resets it to 0 and
	 * forces an immediate keep-alive.
	 */
	private int timeoutCount;
	protected Number clientId;
	protected byte[] clientKey;
	protected long connectionNonce;
	protected long connectionId;
	private final Set<ProtocolListener> listeners;
	/**
	 * 0 means not connected; otherwise it is the connection id from the device's CONNECT reply,
	 * stamped into every outgoing packet's connId.
	 */
	private volatile byte connectionState = 0;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Logger logger = Logger.getLogger(HardwareProtocol.class.getSimpleName());
	final private ScheduledExecutorService scheduler;
	final private SecureRandom random;
	/**
	 * True while a CONNECT request is outstanding, so further connect calls return the same
	 * pendingConnect future instead of sending another request.
	 */
	private volatile boolean connectPending;
	/**
	 * Counts CONNECT requests since the last success or reconnect; connect tears down instead of
	 * sending once this reaches 2.
	 */
	private int connectAttempts;
	private SettableFuture<AutomaticDevice.ConnectResponse> pendingConnect;
    /**
     * Runs only the ReadThread loop; disconnect shuts it down and connect recreates it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Default resend timeout of 10 seconds, used when a packet's own timeoutMillis is 0.
     */
    private long timeoutMillis;
	private static final String logTag = HardwareProtocol.class.getSimpleName();
	private ScheduledFuture keepAliveFuture;

	public static enum PORTS {
		OBD,
		LOG,
		BT,
		CONFIG,
		SETUP,
		CONNECT,
		ACK,
		VERSION,
		KEEP_ALIVE,
		DEBUG,
		STREAM_OBD,
		RTC,
		TIMER,
		FIRMWARE,
		MIL,
		EAS,
		ACCEL,
		DRIVE_EVENT,
		BUZZER,
		CRASH,
		AUT_SERVER,
		FEATURE_LIST,
		PEER,
		TESTING, GPS, PORT_MAX
	}
	
	public static interface ProtocolPacketReceiver {
		public void handlePacket(ProtocolPacket packet);
	}
	
	public static interface ProtocolListener extends ProtocolPacketReceiver {
		public void handleIOError(IOException e);
		void onDisconnect();
	}
	
	/**
	 * Keyed by packet, whose equality is its sequence number only, so an incoming reply carrying a
	 * request's number finds that request's timer and receiver. Both maps are synchronized
	 * wrappers because the read thread and the scheduler both use them.
	 */
	private Map<ProtocolPacket, ScheduledFuture<?>> timeoutFutures;
	private Map<ProtocolPacket, ProtocolPacketReceiver> packetReceivers;
	/**
	 * Shared by every instance under the class lock; 0 is skipped on wraparound because 0 marks a
	 * packet that still needs a number.
	 */
	private static int seqNumCounter = 1;
    private volatile boolean closed;
	
	/**
	 * The read loop starts at the end of construction, so both streams must already be open.
	 */
	HardwareProtocol(InputStream inputStream, OutputStream outputStream) {
		connectionState = 0;
        scheduler = new ScheduledThreadPoolExecutor(1);
        random = new SecureRandom();
        listeners = new CopyOnWriteArraySet<ProtocolListener>();
        timeoutMillis = TimeUnit.SECONDS.toMillis(10);
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        ((ScheduledThreadPoolExecutor)scheduler).setRejectedExecutionHandler(new RejectedExecutionHandler() {
			
			// Replaces the default abort policy: a task submitted after shutdown is only logged,
			// so callers get no RejectedExecutionException.
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				logger.log(Level.INFO, "Rejected Runnable "+r);
				
			}
		});
        timeoutFutures = Collections.synchronizedMap(new HashMap<ProtocolPacket, ScheduledFuture<?>>());
        packetReceivers = Collections.synchronizedMap(new HashMap<ProtocolPacket, ProtocolPacketReceiver>());
        closed = false;
		executor.execute(new ReadThread());
	}
	/**
	 * Blocks in readPacket until closed is set. Each packet is passed to the scheduler, so
	 * handlers run on that one thread and never on the read thread. An IOException ends the loop
	 * and schedules disconnectInternal.
	 */
	private final class ReadThread implements Runnable {

		@Override
		public void run() {
			
	        Thread.currentThread().setName("HWProtocol Receive Thread");
			while (closed == false) {
				final ProtocolPacket received;
				try {
					received = readPacket();
				} catch (IOException e) {
					AutomaticLogManager.logWithMessage(3, logTag, e.getMessage());
					scheduler.submit(new Runnable() {
						
						@Override
						public void run() {
							disconnectInternal();
						}
					});
					break;
				}
				// null means receivePacket produced no packet this time, and the loop simply reads
				// again.
				if(received != null) {
					scheduler.submit(new Runnable() {
						
						@Override
						public void run() {
							dispatchPacket(received);
							
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * Runs on the scheduler. A receiver registered under the packet's sequence number takes it
	 * alone and is removed, so it fires at most once; unmatched packets go to every listener. For
	 * example, a reply with seq 7 to a request sent with seq 7 and a receiver reaches only that
	 * receiver.
	 */
	void dispatchPacket(ProtocolPacket packet) {
        Thread.currentThread().setName("HWProtocol Received "+packet.getPort());
		// Removing again is harmless when readPacket has already taken the timer.
		ScheduledFuture<?> future = timeoutFutures.remove(packet);
		if(future != null)
			future.cancel(true);
		ProtocolPacketReceiver receiver = packetReceivers.remove(packet);
		
		if(receiver != null) {
			receiver.handlePacket(packet);
		}
		else {
	    	for(ProtocolListener l : listeners) {
	    		l.handlePacket(packet);
	    	}
		}
	}
	
	abstract ProtocolPacket receivePacket(InputStream inputStream) throws IOException;
	
	/**
	 * Listeners hear of write errors only while connected; clearing connectPending lets a later
	 * connect send a new request.
	 */
	private void notifyIOError(IOException e) {
		if(connectionState != 0) {
			connectPending = false;
			for(ProtocolListener l : listeners) {
				l.handleIOError(e);
			}
		}
	}
	
	public void removeListener(ProtocolListener listener) {
		listeners.remove(listener);
	}
	
	public void addListener(ProtocolListener listener) {
		listeners.add(listener);
	}
	
	public Future<Boolean> send(ProtocolPacket packet) {
		return sendPacket(packet, null);
	}
	
	/**
	 * Numbers the packet, arms a resend timer unless it is an ack, and queues the write on the
	 * scheduler; the future holds writePacket's result, or false. Resends from the timer reuse the
	 * same packet object, so its seqNum, and thus its map key, stays the same.
	 */
	public Future<Boolean> sendPacket(final ProtocolPacket packet, final ProtocolPacketReceiver receiver) {
		
		// Refuses only when not connected and the subclass reports the port both pending and
		// blocked; the returned future is already false.
		if (isConnected() == false && isPortPending(packet.getPort()) && isPortBlocked(packet.getPort())) {
            SettableFuture<Boolean> future = new SettableFuture();
            future.setResult(false);
            return future;
		}
		
		// Stamps the current connection id, 0 before connect completes, and it is refreshed on
		// every resend.
		packet.connId = connectionState;
		
		// 0 means unset and becomes 3. For example, a fresh packet is written, resent after the
		// first and second timeouts, and the third timeout reports failure.
		if (packet.retries == 0) {
			packet.retries = 3;
		}
		long t = timeoutMillis;
		if (packet.timeoutMillis != 0) {
			t = packet.timeoutMillis;
		}
		// just make sure that seqNumCounter is always valid

		synchronized (HardwareProtocol.class) {

			// Acks keep the sequence number of the packet they answer, and resends keep theirs
			// because it is already nonzero.
			if (!packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_ACK_PACKET) && packet.getSeqNum() == 0) {
				packet.setSeqNum(seqNumCounter++);
				if (seqNumCounter == 0)
					seqNumCounter = 1;
			}
		}

		if (!packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_ACK_PACKET)) {
			// resends the packet on timeout until its retries run out
			Runnable rtimeoutTask = new Runnable() {

				@Override
				public void run() {
					// Past a nonzero expireTime the packet is dropped without retry and the
					// receiver gets null.
					if (packet.expireTime != 0 && System.currentTimeMillis() > packet.expireTime) {
						ScheduledFuture<?> future = timeoutFutures.remove(packet);

						if (future != null) {
							future.cancel(true);
						}
						if (receiver != null && !scheduler.isShutdown()) {
							scheduler.submit(new Runnable() {

								@Override
								public void run() {
									receiver.handlePacket(null);
								}
							});
						}
					} else {
						// Each timeout uses up one retry; a packet created with setRetries(1)
						// therefore fails on its first timeout without a resend.
						packet.retries--;
						ScheduledFuture<?> future = timeoutFutures.remove(packet);
						if (future != null) {
							future.cancel(true);
						}
						if (packet.retries <= 0) {
							if (receiver != null) {
								timeoutCount++;
								if(timeoutCount == 3) {
									timeoutCount=0;
									scheduleKeepAlive(true);
								}
								if (!scheduler.isShutdown()) {
									scheduler.submit(new Runnable() {

										@Override
										public void run() {
											receiver.handlePacket(null);
										}
									});
								} else {
									// After shutdown the scheduler takes no new tasks, so the
									// receiver is called directly on the timer thread.
									receiver.handlePacket(null);
								}
								
							}
						} else {
							sendPacket(packet, receiver);
						}
					}
				}
			};
			// After shutdown no timer is armed, so the packet will never be resent.
			if(!scheduler.isShutdown()) {
				timeoutFutures.put(packet, scheduler.schedule(rtimeoutTask, t, TimeUnit.MILLISECONDS));
			}
		}

		
		if(!scheduler.isShutdown())
			return scheduler.submit(new Callable<Boolean>(){
	
				@Override
				public Boolean call() {
					Boolean result;
					try {
						if(receiver != null){
							// The receiver is registered before the write, so a fast reply already
							// finds it.
							packetReceivers.put(packet, receiver);
						}
						Thread.currentThread().setName("HWProtocol Sending "+packet.getPort());
						result = writePacket(outputStream, packet);
						try {
							// Holds the scheduler thread for 10 ms after each write, which delays
							// every queued write and handler by that much.
							Thread.sleep(10);
						} catch (InterruptedException e) {}
						AutomaticLogManager.logWithMessage(1, logTag, "TX: " + packet.toString());
						// Each successful write pushes the next keep-alive a minute out, so
						// keep-alives are sent only after a minute without sending.
						scheduleKeepAlive(false);
					} catch (IOException e) {
						AutomaticLogManager.logWithMessage(3, logTag, e.getMessage());
						// On a write failure the receiver gets null at once, while the resend
						// timer stays armed.
						notifyIOError(e);
						if(receiver != null)
							receiver.handlePacket(null);
						result = false;
					}
					return result;
				}
				
			});
		else {
            SettableFuture<Boolean> future = new SettableFuture();
            future.setResult(false);
            return future;
		}
	}
	
	abstract public boolean isReady();
	
	abstract public boolean isPortBlocked(PORTS port);

	abstract boolean writePacket(OutputStream os, final ProtocolPacket packet) throws IOException;

	public abstract boolean isPortPending(PORTS port);

	/**
	 * Called by the read loop. It cancels the resend timer of the request this packet answers,
	 * sends an ack if one is requested, and applies CONNECT replies before the packet is
	 * dispatched.
	 */
	public ProtocolPacket readPacket() throws IOException {
		
		ProtocolPacket received = receivePacket(inputStream);
		if (received == null)
			return null;
		else {
			ScheduledFuture<?> future = timeoutFutures.remove(received);
			
			if(future != null) {
				future.cancel(true);
			}

			logger.log(Level.INFO, "RX: "+received.toString());
			received.timestamp = System.currentTimeMillis();
			if (received.getFlags().contains(ProtocolPacket.FLAGS.HEADER_ACK_NEEDED)) {
				// The ack is a copy with the same sequence number and no payload, with the ack
				// flag in place of ack-needed, so sendPacket neither renumbers it nor arms a timer
				// for it.
				ProtocolPacket ack = received.copy();
				ack.setPayload(null);
				ack.clearFlag(ProtocolPacket.FLAGS.HEADER_ACK_NEEDED);
				ack.setFlag(ProtocolPacket.FLAGS.HEADER_ACK_PACKET);
				send(ack);
			}
			
            switch (received.getPort()) {
	            case CONNECT:
	            	// This runs on the read thread, so connectionState is set before the reply
	            	// reaches the connect receiver on the scheduler.
	            	handleConnectResponse(received);
	            	break;
	            default:
	            	break;
	        }
		}
		
		return received;
	}
	
	abstract void onConnected(short connID, long nonce, long id);
	
	/**
	 * Replaces any pending keep-alive: with now it sends at once, otherwise after one minute, and
	 * nothing is scheduled while not connected. The probe gets one try with the default timeout;
	 * if it fails, it triggers reconnect, then disconnectInternal if that does not end connected.
	 */
	private void scheduleKeepAlive(boolean now) {
		if(keepAliveFuture != null)
			keepAliveFuture.cancel(true);
		Runnable task = new Runnable(){

			@Override
			public void run() {
				
				ProtocolPacket packet = new ProtocolPacket(PORTS.KEEP_ALIVE, 0);
				packet.setRetries(1);
				packet.timeoutMillis = 0;
				sendPacket(packet, new ProtocolPacketReceiver() {
					
					@Override
					public void handlePacket(ProtocolPacket packet) {
						// an unanswered keep-alive triggers a reconnect
						if (packet == null) {
							ListenableFuture<AutomaticDevice.ConnectResponse> future = HardwareProtocol.this.reconnect();
							if (future != null) {
								future.addCompletionListener(new SilentFutureListener<AutomaticDevice.ConnectResponse>() {

									@Override
									public void completed(SilentFuture<AutomaticDevice.ConnectResponse> future) {
										if (!HardwareProtocol.this.isConnected())
											HardwareProtocol.this.disconnectInternal();
									}

								});
							}
						}
						
					}
				});
				
			}
			
		};
		if(isConnected()) {
			if(now)
				scheduler.submit(task);
			else
				keepAliveFuture = scheduler.schedule(task, 1, TimeUnit.MINUTES);
		}
			
	}


	/**
	 * The 16-byte payload is the nonce followed by eight zero bytes, in big-endian order, sent
	 * with the encrypted flag and the client id.
	 */
	private ProtocolPacket buildConnectPacket(long nonce) {
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.putLong(nonce);
		buffer.putLong(0l);
		ProtocolPacket packet = new ProtocolPacket(PORTS.CONNECT, EnumSet.of(ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED), buffer.array());
		packet.setClientId(clientId);
		return packet; 
	}
	
	/**
	 * A CONNECT packet with a payload counts as success: its first 8 bytes become connectionId and
	 * its header connId becomes connectionState, so a connId of 0 still leaves isConnected false.
	 * A payload shorter than 8 bytes throws BufferUnderflowException, and a CONNECT without a
	 * payload changes nothing.
	 */
	boolean handleConnectResponse(ProtocolPacket packet) {
		boolean released = false;
	    if (packet.port == PORTS.CONNECT.ordinal()) {
	    	if(packet.getPayload() != null) {
				connectAttempts = 0;
				connectPending = false;
				connectionId = ByteBuffer.wrap(packet.getPayload()).getLong();
				connectionState = packet.connId;
				onConnected(packet.connId, connectionNonce, connectionId);
				released = true;
			}
        }
	    return released;
	}
	
	/**
	 * Clears connection state, the pending flag and the attempt count, so connect sends a new
	 * CONNECT request even if one was outstanding.
	 */
	public ListenableFuture<AutomaticDevice.ConnectResponse> reconnect() {
		connectionState = 0;
		connectPending = false;
		connectAttempts = 0;
		return connect();
	}
	
	/**
	 * Returns an already-true future when connected, the outstanding future while a request is
	 * pending, and otherwise sends a CONNECT with a fresh random nonce. That future completes true
	 * on a reply, false on failure, and false with the rejected flag when the reply is marked
	 * rejected. For example, two failed requests leave connectAttempts at 2, so the third call
	 * tears down and returns a cancelled future.
	 */
	public ListenableFuture<AutomaticDevice.ConnectResponse> connect() {
		final SettableFuture<AutomaticDevice.ConnectResponse> toRelease;
		if(isConnected()) {
			toRelease = new SettableFuture();
    		toRelease.setResult(new AutomaticDevice.ConnectResponse(true));
		}
		else if (connectPending) {
			logger.log(Level.INFO, "Pending Connect, Rejecting connect");
			toRelease = pendingConnect;
	    }
		else {
			toRelease = new SettableFuture<AutomaticDevice.ConnectResponse>();
	    	if(connectAttempts == 2) {
	    		disconnectInternal();
	    		toRelease.cancel(true);
	    	}
	    	else {
		    	if(executor.isShutdown() || executor.isTerminated())
		    		executor = Executors.newSingleThreadExecutor();

				connectionState = 0;
				connectPending = true;
				logger.log(Level.INFO, "Sending Connection Request to device");
				connectionNonce = random.nextLong();
				connectAttempts++;
	    		pendingConnect = toRelease;
	            sendPacket(buildConnectPacket(connectionNonce), new ProtocolPacketReceiver() {
					
					@Override
					public void handlePacket(ProtocolPacket packet) {
						connectPending = false;
						if(packet == null) {
							if(pendingConnect != null) {
					            pendingConnect.setResult(new AutomaticDevice.ConnectResponse(false));
							}
						}
						else if(pendingConnect != null) {
							if(packet.rejected == false)
			    					pendingConnect.setResult(new AutomaticDevice.ConnectResponse(true));
							else
								pendingConnect.setResult(new AutomaticDevice.ConnectResponse(false, true));
						}
						// Cleared so a later reply or failure cannot complete this future a second
						// time.
						pendingConnect = null;	
					}
				});
	    	}
		}

		return toRelease;
	}
	
	public Long randomLong() {
		return random.nextLong();
	}
	
	/**
	 * Call this before connect: buildConnectPacket passes clientId to setClientId, which
	 * dereferences it.
	 */
	public void setConnectionParams(Number clientId, byte[] clientKey) {
		this.clientId = clientId;
		this.clientKey = clientKey;
	}
    
    /**
     * Ends the read loop and fails every outstanding receiver with null. It also cancels all
     * timeouts, shuts the scheduler down once its queued tasks have run, and drops the streams, so
     * nothing is written afterwards.
     */
    private synchronized void disconnectInternal() {
		AutomaticLogManager.logWithMessage(3, logTag, "HardwareProtocol:disconnectInternal() - running! "+System.identityHashCode(this));
		connectionState = 0;
		timeoutCount = 0;
		connectPending = false;
		closed = true;
		executor.shutdownNow();
		scheduler.shutdown();
		
	    // send a disconnect message to all listeners
		// make a copy of listener elements so don't get ConcurrentModification
		ArrayList<ProtocolListener> oldlist = new ArrayList<ProtocolListener>(listeners);
		AutomaticLogManager.logWithMessage(3, logTag, "HardwareProtocol:listeners size - "+String.valueOf(oldlist.size()));
		for (ProtocolListener listener : oldlist) {
			listener.onDisconnect();
			if(listener instanceof AbstractAutomaticDevice) {
				((AbstractAutomaticDevice)listener).disconnectSocket();
			}
		}

		AutomaticLogManager.logWithMessage(3, logTag, "HardwareProtocol:packetRunnableMap size - "+String.valueOf(packetReceivers.size()));
		Collection<ProtocolPacketReceiver> runnables = packetReceivers.values();
		// Iterating a synchronized map's values view needs the map's own lock; each receiver sees
		// null as failure.
		synchronized (packetReceivers) {
			for (ProtocolPacketReceiver runnable : runnables) {
				runnable.handlePacket(null);
			}
		}
		packetReceivers.clear();
		
		Collection<ScheduledFuture<?>> futures = timeoutFutures.values();
		synchronized (timeoutFutures) {
			for (ScheduledFuture<?> future : futures) {
				future.cancel(true);
			}
		}
		timeoutFutures.clear();
		outputStream = null;
		inputStream = null;
		AutomaticLogManager.logWithMessage(3, logTag, "HardwareProtocol:disconnectInternal() - done!");
    }
	
    /**
     * Does nothing when not connected, so this call does not tear down a protocol that is still in
     * the middle of connecting.
     */
    public void disconnect() {
		if(isConnected()) {
			disconnectInternal();
		}
    }
	
	public boolean isConnected() {
		return connectionState != 0;
	}
}
