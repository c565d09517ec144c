package com.peltanor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.service.AutomaticService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import adapter.AdapterHost;
import adapter.ObdAdapter;
import backend.Backend;

import org.apache.commons.codec.binary.Hex;


/**
 * The firmware update, from the app's own trigger: after a drive is uploaded the app asks the
 * server about its adapter's firmware, downloads the newer image the server offers and, at the
 * adapter's next connection, flashes it over the FIRMWARE port. The user, the car and the phone's
 * host are played as in AdapterFlowsTest (whose helpers this uses); the adapter stand-in takes the
 * image only when it is signed with the firmware key it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdapterHost.DeviceShadow.class, AdapterHost.SocketShadow.class},
        instrumentedPackages = "com.peltanor.provider.bluetooth.AndroidBluetoothDevice")
public class FirmwareUpdateTest {

    final AdapterFlowsTest flows = new AdapterFlowsTest();

    @Before
    public void plugIn() {
        flows.plugIn();
    }

    @After
    public void unplug() {
        flows.unplug();
    }

    @Test
    public void newerFirmwareOfferedAfterAnUploadIsFlashedToTheAdapter() throws Exception {
        flows.setUpCar();
        final ObdAdapter adapter = flows.adapter;

        // The vendor's firmware build: a signed image with its version, offered by the server.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair vendor = generator.generateKeyPair();
        adapter.setFirmwareKey(vendor.getPublic());
        byte[] image = new byte[1024];
        new Random(7).nextBytes(image);
        final byte[] zip = firmwareZip("1.3.0", image, vendor.getPrivate());
        Backend backend = StartApplication.backend();
        backend.setFirmware(adapter.deviceId(), "automatic", "1.3.0", backend.serveFile("automatic-1.3.0.zip", zip), null);

        adapter.setIgnition(false);                         // the drive ends and is uploaded
        flows.endOfDrive();
        final File downloaded = new File(RuntimeEnvironment.getApplication().getDir(adapter.deviceId(), Context.MODE_PRIVATE), "AUTOMATIC.zip");
        flows.waitFor("the firmware downloaded", 30000, () -> downloaded.length() == zip.length);

        adapter.disconnect();                               // parked, the adapter sleeps
        nextDrive();
        flows.waitFor("the image flashed and run", 60000, () -> "1.3.0".equals(adapter.firmwareVersion()));

        adapter.disconnect();
        nextDrive();
        flows.waitFor("the app reading the new version", 30000, () -> adapter.isConnected()
                && "1.3.0".equals(LinkInfoManager.getInstance().getLinkInfoByMacAddress(adapter.macAddress()).lastConnectedVersion));
    }

    /** The app has seen the adapter go; then the phone's activity recognition finds it in a car, as Play Services reports it. */
    void nextDrive() throws Exception {
        flows.waitFor("asleep", 30000, () -> "sleep".equals(AutomaticService.getDriveStateName()));
        Bundle result = new Bundle();
        result.putInt("type", DetectedActivity.IN_VEHICLE);
        result.putInt("confidence", 90);
        result.putLong("time", System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, AutomaticService.class).putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
        flows.settle();
    }

    /** A firmware zip as the build makes it: version.txt, image.bin, its signature and its SHA-1. */
    static byte[] firmwareZip(String version, byte[] image, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(image);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "version.txt", (version + "\n").getBytes("UTF-8"));
            entry(zip, "image.bin", image);
            entry(zip, "signature.rsa", signer.sign());
            entry(zip, "sha1", Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(image)).getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
