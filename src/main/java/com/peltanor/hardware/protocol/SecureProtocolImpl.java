package com.peltanor.hardware.protocol;

import com.peltanor.platform.Varint;
import com.peltanor.util.NamedThread;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public abstract class SecureProtocolImpl extends HardwareProtocol {

	private final static String LOG_TAG = SecureProtocolImpl.class.getSimpleName();
	
	
	public SecureProtocolImpl(InputStream inStream,OutputStream outStream){
		super(inStream,outStream);
	}
		
	@Override
	boolean writePacket(OutputStream out, ProtocolPacket packet) throws IOException {
		ProtocolParser parser = new ProtocolParser(this);
		parser.writePacket(packet, out);
		return true;
	}
	
	@Override
	void onConnected(short flags, long ticks, long connectionId) {
		connectionNonce=ticks;
		this.connectionId = connectionId;
	}

	final static byte SYNC_MAGIC[] = {(byte) 0xa0, 0x1c};
	
	// Made by receivePacket on the read thread, which HardwareProtocol's constructor starts before
	// this class's field initializers run: an initializer here could replace the executor that
	// already holds the first read, and the byte it reads would be lost.
	ExecutorCompletionService<Byte> byteReceiver;
	

	@Override
	final ProtocolPacket receivePacket(final InputStream outStream) throws IOException {
		if(outStream == null){
			return null;
		}
		final byte[] b = new byte[1];
		Callable<Byte> readByte = new Callable<Byte>() {
			@Override
			public Byte call() throws IOException {
				return readByte();
			}

			public Byte readByte() throws IOException {

				try {
					if (outStream.read(b) > 0) {
						return b[0];
					}
				} catch (NullPointerException e) {

				}

				return null;

			}
		};
		try {
			if(byteReceiver==null){
				byteReceiver = new ExecutorCompletionService<Byte>(
						Executors.newSingleThreadExecutor(new NamedThread("receivePacket")));
			}
			byteReceiver.submit(readByte);
		} catch (NullPointerException e1) { 
		}
		ProtocolParser parser = null;
		try {
			Future<Byte> result;
				while ((result = byteReceiver.poll(10, TimeUnit.SECONDS)) != null) {
					Byte recvVal = result.get();
					
					if(recvVal == null) break; // no more bytes available!
					if(parser == null) {
						parser = new ProtocolParser(this);
					}
					if(parser.parse(recvVal)){
					break;
					}
					byteReceiver.submit(readByte);
				}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} catch (ExecutionException e) {
			if(e.getCause() instanceof IOException){
				e.printStackTrace();
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause());
		}
		
		ProtocolPacket packet = null;
		
		if(parser != null){
			packet = parser.getPacket();
			if(packet != null && packet.rejected){
				AutomaticLogManager.logWithMessage(3, "SecureProtocolImpl","Warning: Returning NACK packet: " + packet);

			}
		}
		
		return packet;

	}

	/**
	 * States that the packet parser process through for each byte
	 * @see ProtocolParser
	 *
	 * @see SigningOutputStream
	 */
	enum ParserState {
		NONE,

		MAGIC_ONE,  // Signed
		MAGIC_TWO,  // Signed
		PORT,       // Signed
		CONN_ID,    // Signed
		FLAGS,      // Signed
		LENGTH,     // Signed
		SEQ_NUMBER, // Conditional Signed
		TICK,       // Conditional Signed
		CLIENT_ID,  // Conditional Signed
		NONCE,      // Conditional Signed
		DATA,       // Conditional AES Encrypted
		SIGNATURE,  // Conditional Unsigned
		PACKET_READY
	}

	/**
	 * <code>ProtocolParser</code> is a stateful byte-by-byte parser for packet creation. This is used by both
	 * the packet consumer and producer.
	 * <p>
	 * The parser internally contains several <code>OutputStream</code>s to which every received byte is given for
	 * deserialization. The streams are described below,
	 * <p>
	 * <b>dataStream</b><br>
	 * The <code>dataStream</code> references the target for the packet data. When <code>DATA</code> is reached during
	 * deserialization the <code>signingStream</code> writes into it, and for encrypted packets it is an
	 * <code>AES Decrypting CipherOutputStream</code> writing into <code>buffer</code>.
	 * <p>
	 * <b>signingStream</b><br>
	 * The <code>SigningOutputStream</code> wraps the <code>buffer</code>. We mainly use this because of its support
	 * of CMAC signing the data on the fly.
	 * <p>
	 * <b>buffer</b><br>
	 * A <code>ByteArrayOutputStream</code>, this is the 'final' output stream and primarily functions as a buffer for
	 * every step of <code>parse</code>.
	 * <p>
	 * The parser resets itself when an invalid packet is encountered (Refer to <code>reset()</code>).
	 *
	 * @see HardwareProtocol
	 */
	private static class ProtocolParser {
		private boolean reprocess;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private int remaining = 0;
		private int dataLength = 0;
		private OutputStream dataStream = buffer;
		private SigningOutputStream signingStream = new DummyDelegatingStream(buffer);
		private ProtocolPacket packet = new ProtocolPacket();
		private ParserState state = ParserState.MAGIC_ONE;

		private HardwareProtocol protocol;

		ProtocolParser(HardwareProtocol protocol) {
			this.protocol = protocol;
		}

		/**
		 * Write <code>byteObject</code> to the <code>signingStream</code> and add it to the signature
		 *
		 * @param byteObject
		 */
		private void writeSigned(Byte byteObject) {
			if (byteObject != null) {
				signingStream.setSigning(true);
				try {
					signingStream.write(byteObject);
				} catch (IOException e) {
					AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
				}
			}
		}

		/**
		 * Like <code>writeSigned(Byte byteObject)</code>, but without adding the byte to the signature
		 *
		 * @param byteObject
		 */
		private void writeUnsigned(Byte byteObject) {
			if (byteObject != null) {
				signingStream.setSigning(false);
				try {
					signingStream.write(byteObject);
				} catch (IOException e) {
					AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
				}
			}
		}

		/**
		 * Effectively clear this parser to process another packet
		 */
		void reset() {
			AutomaticLogManager.logWithMessage(3,"Log", "SecureProtocolImpl.reset()");
			packet = new ProtocolPacket();
			dataLength = 0;
			remaining = 0;
			buffer = new ByteArrayOutputStream();
			dataStream = buffer;
			reprocess = false;
			state = ParserState.MAGIC_ONE;
		}

		/**
		 * Advance to the next parser state.
		 * <p>
		 * Optionally the parser may <code>reprocess</code> the current byte.
		 *
		 *
		 * @param reprocess
		 */
		void advance(boolean reprocess) {
			if (!state.equals(ParserState.PACKET_READY)) {
				state = ParserState.values()[state.ordinal() + 1];
				switch (state) {
					case DATA:
						signingStream.setOutput(dataStream);
						break;
					case SIGNATURE:
						if (dataLength > 0) {
							buffer.reset();
						}
						signingStream.setOutput(buffer);
						signingStream.setSigning(false);
						break;

				}
				if (!reprocess) {
					buffer.reset();
				}
				this.reprocess = reprocess;
			}
		}

		void nextState() {
			advance(false);
		}

		boolean matchesBytes(byte[] byteArray1, byte[] byteArray2) {
			int i = 0;
			boolean equals = true;
			for (byte b : byteArray2) {
				equals &= (b == byteArray1[i]);
				i++;
			}
			return equals;
		}

		/**
		 * Use <code>state</code> to determine what operation to run on this byte.
		 * <p>
		 * If <code>true</code> is returned, the <code>packet</code> has been parsed
		 *
		 * @param byteObject
		 *
		 * @return If the whole packet has been parsed
		 *
		 * @throws IOException
		 */
		boolean parse(Byte byteObject) throws IOException {
			if (byteObject == null) {
				throw new IOException("byte is NULL");
			}
			boolean ready = false;
			do {
				reprocess = false;
				switch (state) {
					case MAGIC_ONE:
						if (byteObject == SecureProtocolImpl.SYNC_MAGIC[0]) {
							signingStream = new SigningOutputStream(protocol.clientKey);
							signingStream.setOutput(buffer);
							writeSigned(byteObject);
							nextState();
						}
						break;
					case MAGIC_TWO:
						if (byteObject == SecureProtocolImpl.SYNC_MAGIC[1]) {
							writeSigned(byteObject);
							nextState();
						} else {
							reset();
						}
						break;
					case PORT:
						packet.port = byteObject;
						if (packet.getPort() == null) {
							reset();
							break;
						}
						if (!protocol.isPortPending(packet.getPort())) {
							signingStream = new DummyDelegatingStream(signingStream.output);
						}
						writeSigned(byteObject);
						nextState();
						break;
					case CONN_ID:
						packet.connId = byteObject;
						writeSigned(byteObject);
						nextState();
						break;
					case FLAGS:
						try {
							writeSigned(byteObject);
							try {
								packet.flagBits = Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())));
								nextState();
							} catch (IllegalArgumentException e) {
								reset();
							}
						} catch (IOException e) {
							AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
						}
						break;
					case LENGTH:
						try {
							writeSigned(byteObject);
							try {
								remaining = Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray())));
								dataLength = remaining;
								if (dataLength == 0) {
									buffer.reset();

								}
								nextState();
							} catch (IllegalArgumentException e) {
								reset();
							}
						} catch (IOException e) {
							AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
						}
						break;
					case SEQ_NUMBER:
						if (!packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_SEQNUM_PRESENT)) {
							advance(true);
						} else {
							try {
								writeSigned(byteObject);
								try {
									packet.setSeqNum(Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()))));
									nextState();
								} catch (IllegalArgumentException e) {
									reset();
								}
							} catch (IOException e) {
								AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
							}
						}
						break;
					case TICK:
						if (!packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_TICKS_PRESENT)) {
							advance(true);
						} else {
							try {
								writeSigned(byteObject);
								try {
									packet.setTicks(Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()))));
									nextState();
								} catch (IllegalArgumentException e) {
									reset();
								}
							} catch (IOException e) {
								AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
							}
						}
						break;
					case CLIENT_ID:
						if (!packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_CLIENT_ID_PRESENT)) {
							advance(true);
						} else {
							try {
								writeSigned(byteObject);
								try {
									packet.setClientId(Varint.readUnsignedVarInt(new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()))));
									nextState();
								} catch (IllegalArgumentException e) {
									reset();
								}
							} catch (IOException e) {
								AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
							}
						}
						break;
					case NONCE:
						if (!packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED)) {
							advance(true);
						} else {
							writeSigned(byteObject);
							if (buffer.size() == 8) {
								byte[] nonce = buffer.toByteArray();

								try {
									Cipher decrypter = Cipher.getInstance("AES/CTR/NoPadding");
									if (protocol != null && protocol.clientKey != null) {
										byte[] iv = new byte[protocol.clientKey.length];

										System.arraycopy(nonce, 0, iv, 0, nonce.length);
										decrypter.init(Cipher.DECRYPT_MODE,
												new SecretKeySpec(protocol.clientKey, "AES"),
												new IvParameterSpec(iv));
										dataStream = new CipherOutputStream(buffer, decrypter);
										nextState();
									} else {
										Logger.getLogger(getClass().getName()).log(Level.WARNING,
												"Protocol was null!");
									}
								} catch (NoSuchAlgorithmException e) {
									AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
								} catch (NoSuchPaddingException e) {
									AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
								} catch (InvalidKeyException e) {
									AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
								} catch (InvalidAlgorithmParameterException e) {
									AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
								}
							}
						}
						break;
					case DATA:
						--remaining;

						if (dataLength == 0) {
							advance(true);
						} else {
							// Still data left in packet.
							writeSigned(byteObject);
							if (remaining <= 0) {
								// close the data stream so a decrypting cipher finishes its output
								if (dataStream != null) {
									dataStream.flush();
									dataStream.close();
									dataStream = null;
								}
								packet.setPayload(buffer.toByteArray());
								advance(true);
								// the data byte is consumed; nothing is written when the signature state reprocesses
								byteObject = null;

							} else {
								byteObject = null;
							}
						}
						break;
					case SIGNATURE:
						if (protocol.isPortPending(packet.getPort())) {
							writeUnsigned(byteObject);
							if (buffer.size() == 8) {
								if (protocol.isPortBlocked(packet.getPort())) {
									signingStream.setSigning(true);
									signingStream.write(ByteBuffer.allocate(8).putLong(protocol.connectionId).array());
								}
								byte[] compSignature = signingStream.getSignature();
								byte[] signature = ArrayUtils.subarray(buffer.toByteArray(), 0, 8);
								if (compSignature != null && matchesBytes(compSignature, signature)) {
									nextState();
									ready = true;
								} else {
									if (compSignature != null) {
										Logger.getLogger(getClass().getName())
												.log(Level.WARNING, "Discarding Packet due to invalid signature "
														+ packet + " " + new String(Hex.encode(compSignature)));
									} else {
										Logger.getLogger(getClass().getName()).log(Level.WARNING,
												"Discarding Packet due to invalid signature " + packet + " null");
									}

									reset();
								}
							} else if (buffer.size() > 8) {
								reset();
							}
						} else {
							advance(true);
						}
						break;
					case PACKET_READY:
						ready = true;
						break;
				}
			} while (reprocess);
			return ready;
		}

		void writePacket(ProtocolPacket packet, OutputStream outStream) throws IOException {

			this.packet = packet;

			SigningOutputStream sigOut = new SigningOutputStream(protocol.clientKey);
			ByteArrayOutputStream encryptChainEnd = new ByteArrayOutputStream();
			Cipher cipher = null;
			try {
				cipher = Cipher.getInstance("AES/CTR/NoPadding");
			} catch (NoSuchAlgorithmException e) {
				AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
			} catch (NoSuchPaddingException e) {
				AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
			}
			sigOut.setOutput(encryptChainEnd);

			sigOut.write(SYNC_MAGIC);
			sigOut.write(packet.port);
			sigOut.write((int) (packet.getConnId() & 0xFF));

			DataOutputStream flagsStream = new DataOutputStream(sigOut);
			Varint.writeUnsignedVarInt(packet.flagBits, flagsStream);

			if (packet.getLength() > 0) {
				Varint.writeUnsignedVarInt(packet.getLength(), flagsStream);
			} else {
				flagsStream.write(new byte[]{0});
			}

			if (packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_SEQNUM_PRESENT)) {
				Varint.writeUnsignedVarInt(packet.getSeqNum(), flagsStream);
			}

			if (packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_TICKS_PRESENT)) {
				Varint.writeUnsignedVarInt(packet.getTicks(), flagsStream);
			}

			if (packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_CLIENT_ID_PRESENT)) {
				Varint.writeUnsignedVarInt(packet.getClientId(), flagsStream);
			}

			dataStream = sigOut;

			if (packet.getFlags().contains(ProtocolPacket.FLAGS.HEADER_DATA_ENCRYPTED)) {

				SecureRandom random = new SecureRandom();
				byte[] iv = new byte[protocol.clientKey.length];
				long nonce = random.nextLong();
				sigOut.write(ByteBuffer.wrap(iv).putLong(nonce).array(), 0, 8);

				try {
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(protocol.clientKey, "AES"),
							new IvParameterSpec(iv));
				} catch (InvalidKeyException e) {
					AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
				} catch (InvalidAlgorithmParameterException e) {
					AutomaticLogManager.logWithMessage(3, LOG_TAG, e.getMessage());
				}
				dataStream = new CipherOutputStream(sigOut, cipher);
			}

			if (packet.getPayload() != null) {
				dataStream.write(packet.getPayload());
			}

			if (protocol.isPortPending(packet.getPort())) {
				if (protocol.isPortBlocked(packet.getPort())) {
					sigOut.updateMac(ByteBuffer.allocate(8).putLong(protocol.connectionNonce).array());
				}
				encryptChainEnd.write(sigOut.getSignature(), 0, 8); //only push first eight bytes of mac out
			}


			outStream.write(encryptChainEnd.toByteArray());

		}

		/**
		 * Fetches the packet at the end of <code>parse()</code> if available.
		 *
		 * @return the parsed packet, a NACK packet, or <code>null</code>
		 */
		public ProtocolPacket getPacket() {
			ProtocolPacket ret = null;
			if (state.equals(ParserState.PACKET_READY)) {
				ret = packet;
			} else if (state.equals(ParserState.SIGNATURE) && packet.getPort() == PORTS.CONNECT) {
				// NACK packet
				packet.rejected = true;
				ret = packet;
			}
			return ret;
		}


	}

	/**
	 * <code>DummyDelegatingStream</code> passes all data to its output without signing it.
	 */

	private static class DummyDelegatingStream extends SigningOutputStream {
		DummyDelegatingStream(OutputStream output) {
			setOutput(output);
		}

		@Override
		public void write(int b) throws IOException {
			if(output != null) {
				output.write(b);
			}
		}
	}

	/**
	 * <code>SigningOutputStream</code> drops all data into <code>output</code> but a subset of the data is signed
	 * cumulatively using CMAC. The signature is not retrieved by default because calling
	 * <code>getSignature()</code> finalizes the CMAC.
	 *
	 */
	private static class SigningOutputStream extends DelegatingOutputStream {
		private CMac mac;
		private boolean signing;

		protected SigningOutputStream(){
			super();
		}

		SigningOutputStream(byte[] key) {
			super();
			AESFastEngine cipher = new AESFastEngine();
			if(key!=null) {
				mac = new CMac(cipher, key.length * 8);
				mac.init(new KeyParameter(key));
			}
			signing = true;
		}

		public void updateMac(byte[] data) {
			if (this.mac != null)
				for(byte b : data) {
					this.mac.update(b);
				}
		}

		public void setSigning(boolean should) {
			signing = should;
		}

		@Override
		public void write(int b) throws IOException {
			if (mac != null && signing) mac.update((byte) b);
			if(output != null) {
				output.write(b);
			}
		}

		@Override
		public void write(byte[] b) throws IOException {
			this.write(b,0,b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (mac != null && signing) mac.update(b,off,len);
			if(output != null) {
				output.write(b,off,len);
			}
		}

		public byte[] getSignature() {
			byte[] ret = null;
			if (mac != null) {
				ret = new byte[mac.getMacSize()];
				mac.doFinal(ret, 0);
			}
			return ret;
		}
	}

	/**
	 * <code>DelegatingOutputStream</code> holds the <code>OutputStream</code> that written data is passed on to.
	 */
	private static abstract class DelegatingOutputStream extends OutputStream {
		protected OutputStream output;

		public void setOutput(OutputStream output) {
			this.output = output;
		}
	}

}
