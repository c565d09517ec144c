/*
 * Enum of firmware kinds, each constant holding its own zip file, delegate and current update
 * object, which all users of that constant share. The zip is unpacked into a subdirectory of the
 * delegate's firmware directory named after the lowercased constant, and the image, signature and
 * version text are read from there. Versions become packed integers for comparison, and version
 * codes add the ordinal in the top two bits so a device's reported code identifies its type. The
 * delegate must be set before any method that reaches getFirmwareDir.
 */
package com.peltanor.hardware.protocol.firmwareupdate;

import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.util.logger.AutomaticLogManager;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.UnzipParameters;

import org.apache.commons.io.FileUtils;

/**
 * Firmware types that can be updated
 */
public enum FirmwareUpdateType {
    /**
     * Firmware type used to update the GPS module
     */
    GPS,

    /**
     * Firmware type used to update the AUT module
     */
    AUTOMATIC,

    /**
     * Firmware type used to update the OBD module
     */
    OBD {
        // OBD is the only constant with 32-byte blocks; every other type uses the 256 bytes below.
        @Override
        public int getBlockSize() {
            return 32;
        }
    },
    GOLD_IMAGE;

    private static String logTag = "FirmwareUpdateType";

    private File file;

    /**
     * Set on every constant at once by the manager; unpackFirmware dereferences it, so it is
     * null-unsafe until then.
     */
    FirmwareUpdateManager.FirmwareUpdateDelegate delegate;
    /**
     * Replaced by each startUpdate and reset to null when the file is set or cleared.
     */
    FirmwareUpdateManager.FirmwareUpdate firmwareUpdate;


    /**
     * Packs major into bits 20-31, minor into bits 12-19 and patch into bits 0-11, after dropping
     * any hyphen suffix. "1.42" gives (1<<20)|(42<<12) = 1220608, and "1.0.60-beta" gives 1048636.
     * Null, empty or dotless input gives 0; a non-numeric part throws NumberFormatException.
     */
    public static int parseVersion(String version) {
        int calculatedVersion = 0;

        if ((version != null) && (version.length() != 0)) {

            if(version.contains("-")){
                version=version.substring(0,version.indexOf('-'));
            }

            if (version != null) {
                String[] versionParts = version.split("\\.");
                if (versionParts.length > 2) {
                    calculatedVersion = ((Integer.parseInt(versionParts[2].trim()) & 0xFFF) | ((Integer.parseInt(versionParts[1].trim()) & 0xFF) << 12)) | ((Integer.parseInt(versionParts[0].trim()) & 0xFFF) << 20);
                } else if (versionParts.length > 1) {
                    calculatedVersion = (calculatedVersion | ((Integer.parseInt(versionParts[1].trim()) & 0xFF) << 12)) | ((Integer.parseInt(versionParts[0].trim()) & 0xFFF) << 20);
                }
            }
        }
        return calculatedVersion;
    }

    public File getSignatureFile() {
        // Called to refresh the extracted files; its result is not checked, so the path is
        // returned even when nothing was extracted.
        unpackFirmware();
        File sigDir = new File(delegate.getFirmwareDir(), name().toLowerCase());
        File sigFile = new File(sigDir, "signature.rsa");
        return sigFile;
    }

    public File getImageFile() {
        unpackFirmware();
        File imageDir = new File(delegate.getFirmwareDir(), name().toLowerCase());
        File imageFile = new File(imageDir, "image.bin");
        return imageFile;
    }

    /**
     * Checks whether an update is available.
     *
     * @return true if an update is available
     */
    public boolean isUpdateAvailable(String deviceVersion) {
        boolean u = false;

        if(file != null){
            if(unpackFirmware()){
                String localVersion = readLocalVersion();

                AutomaticLogManager.logWithMessage(3, "isUpdateAvailable",toString()+" local version:"+localVersion+" link version:"+deviceVersion);

                int deviceVersionCode = parseVersion(deviceVersion);
                int localVersionCode = parseVersion(localVersion);
                // Strictly newer only: local "1.0.61" (1048637) against device "1.0.60" (1048636)
                // is true, equal versions are false. A null device version parses to 0.
                u = localVersionCode > deviceVersionCode;
            }
        }
        return u;
    }

    public String readLocalVersion() {
        String version = null;
        // Returns null when unpacking fails, version.txt is empty or unreadable; bytes decode with
        // the platform default charset.
        if (unpackFirmware()) {
            File fwDir = new File(delegate.getFirmwareDir(), name().toLowerCase());
            File versionFile = new File(fwDir, "version.txt");
            try {
                byte[] versionBytes = FileUtils.readFileToByteArray(versionFile);
                if((versionBytes != null) && versionBytes.length > 0) {
                    version = new String(versionBytes).trim();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    protected boolean unpackFirmware() {

        boolean success = true;

        File fwDir = new File(delegate.getFirmwareDir(), name().toLowerCase());

        File sha1File = new File(fwDir, "sha1");
        // A null or missing zip makes the result false; an up-to-date extraction returns true
        // without unzipping.
        if((file != null) && file.exists()){

            //unzip again when there is no sha1 file or the firmware file is not older than it

            boolean hasFirmware = sha1File.exists();
            // The sha1 file's timestamp marks the last extraction; a zip modified at the same time
            // or later is unpacked again.
            boolean fileHasChanged = hasFirmware ? file.lastModified() >= sha1File.lastModified() : false;

            if((!hasFirmware) || fileHasChanged){
                //write the file to disk
                ZipFile zipFile = null;

                try {
                    zipFile = new ZipFile(file);
                    UnzipParameters unzipParameters = new UnzipParameters();
                    unzipParameters.setIgnoreAllFileAttributes(true);
                    zipFile.extractAll(fwDir.getAbsolutePath(),unzipParameters);
                }
                catch (ZipException e) {
                    e.printStackTrace();
                    AutomaticLogManager.logWithException(4, "Error: Could not unzip firmware binary! " + file.toString(),e);

                    AutomaticLogManager.logWithMessage(3, "FirmwareUpdateType", "Error: firmware file corrupted! " + file.toString() + " deleting...");

                    try {
                        if (file.delete()) {
                            AutomaticLogManager.logWithMessage(3, logTag,file.toString() + " deleted");
                        } else {
                            AutomaticLogManager.logWithMessage(3, logTag,file.toString() + " delete failed");
                        }
                    }
                    catch (Exception ex) {
                        AutomaticLogManager.logWithException(3, logTag,ex);
                    }
                    success = false;
                }
            }
        }
        else {
            success = false;
        }

        return success;
    }

    int getBlockSize() {
        return 256;
    }

    /**
     * Computes the current version code for this firmware.
     *
     * @return the firmware version code
     */
    public int getVersionCode() {

        // Keeps the low 30 bits of the parsed version and puts the ordinal above them. OBD
        // (ordinal 2) at "1.42" gives 1220608 | 0x80000000, which as an int is -2146263040.
        return (parseVersion(readLocalVersion()) & 0x3fffffff) | (ordinal() << 30);
    }

    static public FirmwareUpdateType fromVersionCode(int versionCode) {
        // The unsigned shift yields 0 to 3, and with four constants each of those values matches
        // one.
        int ordinal = versionCode >>> 30;

        for (FirmwareUpdateType type : values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return null;
    }

    /**
     * Sets the file containing firmware to be updated.
     */
    void setFile(File file) {
        this.file = file;
        firmwareUpdate = null;
    }

    /**
     * Clears any file loaded for an update.
     */
    void clearFile() {
        this.file = null;
        firmwareUpdate = null;
    }

    /**
     * Starts a firmware update for the specified device.
     */
    void startUpdate(AbstractAutomaticDevice device) {
        if ((file != null) && (device != null)) {
            // The constructor sends the INFO request at once, so the update begins on creation.
            firmwareUpdate = new FirmwareUpdateImpl(this, device);
        }
    }
}
