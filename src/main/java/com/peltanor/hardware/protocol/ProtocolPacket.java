/*
 * Holds one protocol packet: header fields (port ordinal, flag bits, connection id, sequence
 * number, ticks, client id), the payload, and per-send state that HardwareProtocol uses for
 * retries and timeouts. A packet's identity is its sequence number alone, which is how the
 * protocol pairs replies with requests in its maps. Setting a sequence number, ticks or a client
 * id also sets the matching presence flag.
 */
package com.peltanor.hardware.protocol;

import java.util.EnumSet;

public class ProtocolPacket implements Cloneable {

	/**
	 * The bit values OR together into flagBits; for example, ACK_NEEDED with SEQNUM_PRESENT gives
	 * 16|2 = 18.
	 */
	public enum FLAGS {
		HEADER_ACK_PACKET                         (1),
		HEADER_SEQNUM_PRESENT                     (2),
		HEADER_TICKS_PRESENT                      (4),
		HEADER_DATA_ENCRYPTED                     (8),
		HEADER_ACK_NEEDED                        (16),
		HEADER_CLIENT_ID_PRESENT                 (32);
		
		int mask;
		
		FLAGS(int mask) {
			this.mask = mask;
		}
		
		public int getMask() {return mask;}
	}
	
	/**
	 * Raw header byte, written by sendPacket from the protocol's connectionState.
	 */
	byte connId;
	/**
	 * Holds the PORTS ordinal as a byte; getPort maps it back to the enum.
	 */
	byte port;
	int flagBits;
	private int length;
	private byte[] payload;
	long timestamp;
	private int seqNum;
	private int ticks;
	private int clientId;
	/**
	 * 0 means no deadline; otherwise it is a wall-clock time in millis after which a resend
	 * timeout drops the packet.
	 */
	long expireTime;
	public volatile long timeoutMillis;
	/**
	 * 0 means unset, and sendPacket replaces it with 3.
	 */
	volatile int retries;
	/**
	 * Read by connect's receiver: when set on a CONNECT reply, the connection is reported as
	 * rejected.
	 */
	public volatile boolean rejected;

	@Override
	public Object clone() {
		return copy();
	}

	public ProtocolPacket(HardwareProtocol.PORTS port, int flags) {
		this(port, flags, (byte[])null);
	}

	/**
	 * String.getBytes uses the platform default charset.
	 */
	public ProtocolPacket(HardwareProtocol.PORTS port, int flags, String payload) {
		this(port, flags, payload.getBytes());
	}
	
	/**
	 * length follows the payload size, staying 0 for a null payload.
	 */
	public ProtocolPacket(HardwareProtocol.PORTS port, int flags, byte[] payload) {
		this.port = (byte) (port.ordinal()&0xff);
		this.flagBits = flags;
		if(payload != null)
			this.length = payload.length;
		this.payload = payload;

	}

	public ProtocolPacket(HardwareProtocol.PORTS port, EnumSet<FLAGS> flags, byte[] payload) {
		int f = 0;
		for(FLAGS flag : flags) {
			f |= flag.getMask();
		}
		
		this.port = (byte) (port.ordinal()&0xff);
		this.flagBits = f;
		if (payload != null)
			this.length = payload.length;
		this.payload = payload;
	}

	ProtocolPacket() {
	}

	/**
	 * Two packets with the same seqNum are equal whatever their port or payload, so all packets
	 * that are not yet numbered are equal to each other.
	 */
	@Override
	public int hashCode() {
		return seqNum;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ProtocolPacket && ((ProtocolPacket)obj).getSeqNum() == getSeqNum());
	}
	
	/**
	 * Builds a new set on each call, so changing it does not change the packet.
	 */
	public EnumSet<FLAGS> getFlags() {
		EnumSet<FLAGS> flags = EnumSet.noneOf(FLAGS.class);
		
		for(FLAGS flag : FLAGS.values()) {
			if((flagBits&flag.mask) == flag.mask) {
				flags.add(flag);
			}
		}
		
		return flags;
	}
	
	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Searches by ordinal and returns null for a port byte that matches no PORTS constant.
	 */
	public HardwareProtocol.PORTS getPort() {
		for(HardwareProtocol.PORTS p : HardwareProtocol.PORTS.values())
			if(p.ordinal() == port)
				return p;
		
		return null;
		
	}
	
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;

		if(payload == null)
			this.length = 0;
		else
			this.length = this.payload.length;
	}

	public int getLength() {
		return length;
	}
	
	public int getTicks() {
		return ticks;
	}
	
	public boolean isAckPacket() {
		boolean ack = false;
		
		if(getFlags().contains(ProtocolPacket.FLAGS.HEADER_ACK_PACKET))
			ack = true;
		
		return ack;
	}
	
	public void setClientId(Number clientId) {
		this.clientId = clientId.intValue();
		setFlag(FLAGS.HEADER_CLIENT_ID_PRESENT);
	}
	
	public void clearFlag(FLAGS flag) {
		this.flagBits &= (~flag.getMask());
	}
	
	public void setFlag(FLAGS flag) {
		this.flagBits |= flag.getMask();
	}
	
	public int getClientId() {
		return this.clientId;
	}
	
	public void setTicks(int ticks) {
		this.ticks = ticks;
		setFlag(ProtocolPacket.FLAGS.HEADER_TICKS_PRESENT);
	}
	
	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
		setFlag(ProtocolPacket.FLAGS.HEADER_SEQNUM_PRESENT);
	}
	
	public int getSeqNum() {
		return this.seqNum;
	}

	@Override
	public String toString() {
		return (String.format("Port: %s Seq# %d Ticks: %d ConnID:%d ClientID:%d Len: %d Flags:%s %d", getPort(), getSeqNum(), getTicks(), this.connId, getClientId(), this.length, getFlags(), this.retries));
	}
	
	/**
	 * A shallow clone, so the copy shares the payload array: writing into that array changes both
	 * packets, while replacing it with setPayload does not. Because the class is Cloneable, the
	 * exception cannot occur and null is never returned.
	 */
	public ProtocolPacket copy() {
		ProtocolPacket copy = null;
		try {
			copy = (ProtocolPacket) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return copy;
	}

	public int getConnId() {
		return connId;
	}
}
