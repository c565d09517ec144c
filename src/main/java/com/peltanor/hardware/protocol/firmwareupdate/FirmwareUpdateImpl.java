package com.peltanor.hardware.protocol.firmwareupdate;

import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AutomaticDevice;
import com.peltanor.hardware.protocol.HardwareProtocol;
import com.peltanor.hardware.protocol.ProtocolPacket;
import com.peltanor.hardware.protocol.ProtocolRequests;
import com.peltanor.hardware.protocol.firmwareupdate.exceptions.FirmwareUpdateException;
import com.peltanor.util.IterableBitSet;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Implements the firmware update process
 */

class FirmwareUpdateImpl implements FirmwareUpdateManager.FirmwareUpdate {
    /**
     * The logger is named after the interface, so all update logs share one tag whatever the
     * firmware type.
     */
    Logger logger = Logger.getLogger(FirmwareUpdateManager.FirmwareUpdate.class.getSimpleName());

    private FirmwareSharedInfo sharedInfo;

    private FileChannel channel;
    /**
     * Walks the chunks the device reported as unwritten. handleInfoResponse sets it to null so a
     * resume rebuilds it from the device's fresh flags.
     */
    private Iterator<Integer> chunkIterator;
    private int retryCount;
    private int totalBlocks;

    private enum State {
        UPDATING,
        INFO,
        STARTING,
        CLEARING,
        IDLE
    }

    /**
     * requestInfo only sends while the state is not INFO, and handleInfoResponse only acts while
     * it is INFO.
     */
    private State state = State.IDLE;

    private final FirmwareUpdateType  type;
    /**
     * The weak reference does not keep the device reachable. Each step checks get() and does
     * nothing once the device is gone.
     */
    protected final WeakReference<AbstractAutomaticDevice> deviceRef;

    FirmwareUpdateImpl(FirmwareUpdateType type,  AutomaticDevice device) {
        this.type = type;
        deviceRef  = new WeakReference<AbstractAutomaticDevice>((AbstractAutomaticDevice)device);
        // Creating the object starts the exchange: the first packet sent is the INFO request.
        requestInfo();
    }

    /** Request information from the device about the firmware that it has
     *
     */
    private void requestInfo() {
        if (!state.equals(State.INFO)) {
            ProtocolPacket pk = ProtocolRequests.FirmwareUpdateRequests.infoPacket();
            AbstractAutomaticDevice device = deviceRef.get();
            // State becomes INFO before the send, so a reply delivered from inside sendPacket
            // still passes the INFO check in handleInfoResponse.
            state = State.INFO;
            if (device != null) {
                try {
                    device.sendPacket(pk, new HardwareProtocol.ProtocolPacketReceiver() {
                        @Override
                        public void handlePacket(ProtocolPacket pk) {
                            if (pk != null)   {
                                handleInfoResponse(pk);
                            } else {
                                state = State.IDLE;
                            }
                        }
                    });
                } catch (IOException e) {
                    state = State.IDLE;
                    e.printStackTrace();
                    AutomaticLogManager.logWithException(4, "Firmware Update Error", new FirmwareUpdateException("Firmware Update Exception, type = " + type.toString()));
                }
            }
        }
    }

    /**
     * Called to reset the update on the device.
     */
    private void clearFirmware() {
        state = State.CLEARING;
        // Zeroed here so that a null reply to the clear goes through retryInfo and asks for INFO
        // exactly once.
        retryCount = 0;
        ProtocolPacket pk = ProtocolRequests.FirmwareUpdateRequests.clearPacket();

        AbstractAutomaticDevice device = deviceRef.get();

        if (device != null) {
            try {
                device.sendPacket(pk, new HardwareProtocol.ProtocolPacketReceiver() {
                    @Override
                    public void handlePacket(ProtocolPacket pk) {
                        if (pk != null) {
                            // An acknowledged clear starts a fresh update. No reply falls back to
                            // another INFO request.
                            startUpdate();
                        } else {
                            retryInfo();
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                AutomaticLogManager.logWithException(4, "Firmware Clear Error", new FirmwareUpdateException("Firmware Clear Exception, type = " + type.toString()));
            }
        }
    }

    private void startUpdate() {
        if (!state.equals(State.STARTING)) {
            AutomaticLogManager.logWithMessage(3, "Firmware Update", "Firmware update starting");
        retryCount = 0;
        long imageSize = type.getImageFile().length();
        // Both counts round up. A 10,000-byte image gives 40 chunks of 256 and, with OBD's
        // 32-byte blocks, 313 blocks.
        int chunkCount = (int)((imageSize + 255)/256) ;
        totalBlocks = chunkCount;
        int blockCount = (int)((imageSize + type.getBlockSize() - 1)/type.getBlockSize());
        AbstractAutomaticDevice device = deviceRef.get();
        if (device != null) {
            try {
                // The version code carries the type in its top two bits. An IOException from
                // reading the signature file is handled below like a send failure.
                device.sendPacket(ProtocolRequests.FirmwareUpdateRequests.startPacket(type.getVersionCode(), blockCount, chunkCount, FileUtils.readFileToByteArray(type.getSignatureFile())),
                        new HardwareProtocol.ProtocolPacketReceiver() {
                            @Override
                            public void handlePacket(ProtocolPacket pk) {
                                if (pk != null) {
                                    // The reply to start uses the same shared-info layout as an
                                    // INFO reply, and its flags decide which chunks are sent.
                                    sharedInfo = new FirmwareSharedInfo(pk.getPayload());
                                    //Get initial update chunk

                                    updateNextChunk();
                                }
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
                AutomaticLogManager.logWithException(4, "Firmware Update Error", new FirmwareUpdateException("Firmware Update Exception, type = "+type.toString()));
            }
        }
        }

    }

    /**
     * Called to advance the firmware update process.  The chunks that the device has not yet marked as written
     * are sent one at a time until all chunks are written.  Each acknowledged chunk causes this routine to be
     * called again to send the next chunk and check for more chunks to send.
     */
    private void updateNextChunk() {
        state = State.UPDATING;
        retryCount = 0;

        // The image channel is opened once and reused for every chunk. It is closed and nulled
        // only when all chunks are flagged written.
        if (channel == null) {
            File imageFile = type.getImageFile();
            try {
                channel = new FileInputStream(imageFile).getChannel();
            } catch (IOException e) {
                e.printStackTrace();
                AutomaticLogManager.logWithException(4, "Firmware Update Error", new FirmwareUpdateException("Firmware Update Exception, type = "+type.toString()));
                return;
            }
        }
        if (chunkIterator == null) {
            chunkIterator = sharedInfo.validFlags.iterateClearBits();
        }
        // Done when the written-chunk count reaches the device's chunkCount. The delegate is told
        // before the state returns to IDLE.
        if (sharedInfo.validFlags.cardinality() >= sharedInfo.chunkCount) {
            if (channel != null) {

                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    AutomaticLogManager.logWithException(4, "Firmware Update Error", new FirmwareUpdateException("Firmware Update Exception, type = " + type.toString()));
                }
                channel = null;
            }
            getType().delegate.onUpdateFinished(this);
            state = State.IDLE;

        }
        else {
            if (chunkIterator.hasNext()) {
                Integer index = chunkIterator.next();
                logger.log(Level.INFO, "Updating Firmware at Index " + index);
                try {
                    // The offset is computed as a long. Index 3 maps to byte 768.
                    long offset = 256L * index;
                    // An index at or past the end of the image asks the device for INFO again
                    // instead of writing.
                    if (offset < channel.size()) {
                        channel.position(offset);
                        // The buffer starts zero-filled and the whole 256-byte array is sent, so a
                        // short final chunk goes out padded with zeros.
                        ByteBuffer buf = ByteBuffer.allocate(256);
                        channel.read(buf);
                        ProtocolPacket pk = ProtocolRequests.FirmwareUpdateRequests.writePacket(type.getVersionCode(),index * 256, buf.array());
                        // The flag is set before the reply arrives so the completion check and
                        // progress count this chunk. A null reply requests INFO, whose response
                        // replaces sharedInfo with the device's own flags.
                        sharedInfo.validFlags.set(index);  //Speculatively set flag

                        AbstractAutomaticDevice device = deviceRef.get();
                        if (device != null) {
                            device.sendPacket(pk, new HardwareProtocol.ProtocolPacketReceiver() {
                                @Override
                                public void handlePacket(ProtocolPacket pk) {
                                    if (pk != null) {
                                        retryCount = 0;
                                        // The next chunk is flagged and sent before progress is
                                        // reported. After the last chunk, onUpdateFinished fires
                                        // before this progress call.
                                        updateNextChunk();
                                        getType().delegate.onUpdateProgress(FirmwareUpdateImpl.this, (float) sharedInfo.validFlags.cardinality() / (float) sharedInfo.chunkCount);
                                    } else {
                                        requestInfo();
                                    }
                                }
                            });
                        }
                    }
                    else {
                        requestInfo();
                    }
                } catch (IOException e) {
                    sharedInfo.validFlags.clear(index);
                    e.printStackTrace();
                    AutomaticLogManager.logWithException(4, "Firmware Update Error", new FirmwareUpdateException("Firmware Update Exception, type = " + type.toString()));
                }
            }
        }
    }

    private void retryInfo() {
        ++retryCount;
        // Only the first failure after a reset retries INFO. A second consecutive failure sends
        // nothing more.
        if (retryCount < 2) {
            requestInfo();
        }
    }

    /**
     * Determines from the INFO response of the device which step to take next.
     *
     * An invalid or empty response starts a new update.  The firmware is cleared when the type reported by the
     * device is unknown, differs from the type being updated, or has the same type but another version.  When the
     * device reports the version being updated, the update resumes with the chunks not yet written.
     */
    private void handleInfoResponse(ProtocolPacket pk) {
        //Clean up from chunk processing.  Will recreate when response is processed.
        FirmwareSharedInfo info = null;
        retryCount = 0;
        // The iterator is dropped even when the reply is ignored below, so the next
        // updateNextChunk rebuilds it from sharedInfo.
        chunkIterator = null;

        //The Response from the device when no update exists is a *zero length payload*
        if ((pk.getPayload() != null) && (pk.getPayload().length != 0)) {
            info = new FirmwareSharedInfo(pk.getPayload());
        }
        if (state.equals(State.INFO)) { //Ignore any response not resulting from our request.
            // This may be null; startUpdate's reply replaces it.
            sharedInfo = info;  //Take what we got

            getType().delegate.onUpdateStarted(this);

            /*
             * The first check is for a valid INFO packet response.  If it is not valid, we must try a new update.
             */
            if ((info == null) || (info.version == -1) || (info.chunkCount == -1)) {
                startUpdate(); //Device responded nil payload or could not understand request.  Try a new update.
                return;
            }
            /*
             * Compare the type and the version reported by the device with the ones being updated.
             */
            FirmwareUpdateType deviceType = FirmwareUpdateType.fromVersionCode(info.version);
            if (deviceType == null) {
                clearFirmware();  //Unknown version, nuke and redo from scratch
            } else {
                if (deviceType.ordinal() > getType().ordinal()) {
                    clearFirmware();
                } else if (deviceType.ordinal() == getType().ordinal()) {
                    if (info.version != getType().getVersionCode()) { //Another version of the same type, start new update
                        clearFirmware();
                    } else if (info.version == type.getVersionCode()){ //If same, the device should resume by using the chunk iterator
                        updateNextChunk();
                    }

                } else { //Different type of lower ordinal.
                    clearFirmware();
                }
            }
        }
    }

    @Override
    public FirmwareUpdateType getType() {
        return type;
    }

    @Override
    public String getVersion() {
        return FirmwareUpdateManager.stripVersionSuffix(type.readLocalVersion());
    }

    @Override
    public String getRawVersion() {
        return type.readLocalVersion();
    }

    @Override
    public Float getProgress() {
        // Example: 30 chunks flagged of 120 gives 0.25. With chunkCount 0 the float division gives
        // NaN or Infinity instead of throwing.
        return sharedInfo != null ? (float)sharedInfo.validFlags.cardinality() / (float)sharedInfo.chunkCount : 0.0F;
    }

    @Override
    public String toString() {
        return getType().name() + " " + getVersion() + " " + getProgress();
    }

    private class FirmwareSharedInfo {
        private final int version;
        private final int chunkCount;
        private final int blockSize;
        private AbstractAutomaticDevice.LinkType linkType;
        private final IterableBitSet validFlags;

        /**
         * This is the Automatic Device shared memory attributes
         * uint32_t version;    <0-3>
         * uint32_t chunkCount; <4-7>;
         * uint32_t blockSize;  <8-11>;
         * uint8_t validFlags[]; <12-end of payload>
         */
        private FirmwareSharedInfo(byte[] data) {
            // Fields are little-endian. A payload shorter than 12 bytes throws
            // BufferUnderflowException from getInt.
            final ByteBuffer buf = ByteBuffer.wrap(data);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            version = buf.getInt();
            chunkCount = buf.getInt();
            blockSize = buf.getInt();

            // LINK1 and unrecognised link types read 128 flag bytes, which is 1024 chunks. LINK2
            // and LINK3 read ceil(chunkCount/8) bytes, for example 100 chunks gives 13 bytes.
            Integer validFlagMaxCount = 128;
            final AbstractAutomaticDevice device = deviceRef.get();
            if (device != null) {
                linkType = device.getLinkType(); //No need to check for nullptr as we only need linktype in non-null case
            }
            if (linkType != null){
            if ((linkType == AbstractAutomaticDevice.LinkType.LINK1)) {
                validFlagMaxCount = 128;
            } else if ((linkType == AbstractAutomaticDevice.LinkType.LINK2) || (linkType == AbstractAutomaticDevice.LinkType.LINK3)) {
                validFlagMaxCount = (int) Math.ceil(((double) chunkCount) / 8);
            }
                AutomaticLogManager.logWithMessage(3,"FirmwareUpdateImpl","Got FW update INFO packet: Linktype: " +  linkType.name()+ "Ver: " + version +  ", chunkCount: " +  chunkCount +  ", blockSize : " +  blockSize +  ",  validFlagArraySize: " +  validFlagMaxCount);
            }
            else {
                AutomaticLogManager.logWithException(4,"FirmwareUpdateImpl",new FirmwareUpdateException("Error: Device was null in INFO packet response; can't infer LinkType; not updating firmware."));
            }
            // The count is clamped to the bytes actually present, so a 12-byte payload yields no
            // flag bytes.
            validFlagMaxCount = Math.max(0, Math.min(validFlagMaxCount, buf.remaining()));
            byte[] validFlagBytes = new byte[validFlagMaxCount];
            buf.get(validFlagBytes);
            // A negative chunkCount gives an empty bitset rather than an exception.
            validFlags = new IterableBitSet(Math.max(chunkCount, 0));
            //The firmware uses a 1 for a chunk not yet written, here a set bit marks a written chunk.
            //First set bits, then clear them and set each one whose flag is 0.
            validFlags.set(0, validFlagBytes.length*8);
            int bitIndex=0;

            // Flag byte k covers chunks 8k to 8k+7, least significant bit first. A byte of 0xFE
            // marks only chunk 8k as written.
            for (byte b : validFlagBytes) {
                //Process 8 bits at a time
                validFlags.clear(bitIndex, bitIndex+8);
                for (int i=bitIndex; i<(bitIndex+8);i++) {
                    if ((b & 0x01) == 0) {
                        validFlags.set(i);
                    }
                    // The shift sign-extends, but after j shifts (j < 8) bit 0 still holds
                    // original bit j, which is the only bit tested.
                    b = (byte) (b >> 1);
                }
                bitIndex+=8;
            }
        }
    }
}
