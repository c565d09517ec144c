/*
 * Holds the message payload types exchanged with the hardware. Their fields carry @Field
 * annotations giving wire order, key name and, where it differs from the Java type, the wire type.
 * Setters turn raw wire values into usable ones: packed mode words, 32-bit PID bitmasks, unsigned
 * bytes, event codes and per-kilometre speeds. The serialize methods turn the decoded values back
 * into key/value maps. The deprecated capabilities class converts into the current one, carrying
 * over its PID set and mode.
 */
package com.peltanor.hardware;

import com.peltanor.guava.collect.MutableMap;
import com.peltanor.platform.message.Field;
import com.peltanor.util.Hex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ProtocolMessageConfigs {

  /**
   * Divisor that turns a per-kilometre speed into a per-mile one, e.g. 100 / 1.60934 = 62.1,
   * truncated to 62 by setSpeedingVelocity.
   */
  private final static float KM_PER_MILE = 1.60934f;

  /**
   * Timestamp and three accelerometer axes; the wire types are Integer and Short, but the values
   * are held as Long and Float.
   */
  public static class AccelPortData {

    @Field(order = 0, value = "ts", mapping = Integer.class)
    private Long ts;

    @Field(order = 1, value = "accel_x", mapping = Short.class)
    private Float accel_x;

    @Field(order = 2, value = "accel_y", mapping = Short.class)
    private Float accel_y;

    @Field(order = 3, value = "accel_z", mapping = Short.class)
    private Float accel_z;

    /**
     * Every key is put even when its field is null, since HashMap accepts null values.
     */
    public Map<String, Object> serialize() {
      Map<String, Object> message = new HashMap<String, Object>();
      message.put("ts", ts);
      message.put("accel_x", accel_x);
      message.put("accel_y", accel_y);
      message.put("accel_z", accel_z);

      return message;
    }
  }

  @Deprecated
  public static class VehicleOBDCapabilitiesOld {

    @Field(order = 0, value = "mode")
    private short mode;

    @Field(order = 1, value = "pids", mapping = Integer.class)
    private final TreeSet<Integer> pids = new TreeSet<>();

    private int subMode = 0x00;

    public int mode() {
      return mode;
    }

    public TreeSet<Integer> pids() {
      return pids;
    }

    public void setMode(short mode) {
      // Splits a 16-bit mode word: the high byte becomes mode and the low byte becomes subMode,
      // which setPids adds to each bit position, e.g. 0x0120 gives mode 0x01 and subMode 0x20;
      // call this before setPids.
      this.mode = (short) (mode >> 8);
      this.subMode = mode & 0xFF;
    }

    public void setPids(int pids) {
      int bitDex = 1;
      String pidString = Integer.toBinaryString(pids);
      // Integer.toBinaryString drops leading zeros, so the string is padded to 32 characters to
      // keep each bit at a fixed position.
      for (int i = pidString.length(); i < 32; i++) {
        pidString = "0" + pidString;
      }
      // Bits are read most significant first: bit 31 maps to PID subMode+1 and bit 0 to
      // subMode+32, e.g. subMode 0x20 and mask 0x80000001 add 0x21 and 0x40.
      for (char c : pidString.toCharArray()) {
        if (c == '1') {
          this.pids.add(subMode + bitDex);
        }
        bitDex++;
      }
    }

    public VehicleOBDCapabilities convert() {
      return VehicleOBDCapabilities.convert(this);
    }

    @Override
    public String toString() {
      return MutableMap.of("mode", mode(), "pids", pids()).toString();
    }
  }

  public static class VehicleOBDCapabilities {

    @Field(order = 0, value = "mode")
    private int mode;

    @Field(order = 1, value = "pids", mapping = Integer.class)
    private final TreeSet<Integer> pids = new TreeSet<>();

    /**
     * Nothing in this class changes subMode, so setPids here numbers the bits from 1 to 32.
     */
    private int subMode = 0x00;

    public int mode() {
      return mode;
    }

    public TreeSet<Integer> pids() {
      return pids;
    }

    public void setMode(int mode) {
      this.mode = mode;
    }

    public void setPids(int pids) {
      int bitDex = 1;
      String pidString = Integer.toBinaryString(pids);
      for (int i = pidString.length(); i < 32; i++) {
        pidString = "0" + pidString;
      }
      for (char c : pidString.toCharArray()) {
        if (c == '1') {
          this.pids.add(subMode + bitDex);
        }
        bitDex++;
      }
    }

    /**
     * PIDs land in a TreeSet, so duplicates collapse and iteration stays in ascending order.
     */
    public void addPids(List<Integer> list) {
      for (Integer i : list) {
        pids.add(i);
      }
    }

    public void addPid(Integer i) {
      pids.add(i);
    }

    /**
     * The old PIDs already include their subMode offset, so they are copied as they are; the mode
     * byte is widened to int.
     */
    public static VehicleOBDCapabilities convert(VehicleOBDCapabilitiesOld old) {
      VehicleOBDCapabilities v = new VehicleOBDCapabilities();
      for (Integer i : old.pids) {
        v.addPid(i);
      }
      v.setMode(new Short(old.mode).intValue());
      return v;
    }

    @Override
    public String toString() {
      return MutableMap.of("mode", mode(), "pids", pids()).toString();
    }
  }

  public static class DriveEventData {

    @Field(order = 0, value = "ts")
    private Long ts;

    @Field(order = 1, value = "start_velocity")
    private Byte startVelocity;

    @Field(order = 2, value = "end_velocity")
    private Byte endVelocity;

    @Field(order = 3, value = "g", mapping = Short.class)
    private Float gForce = 0f;

    @Field(order = 4, value = "type", mapping = Byte.class)
    private String type;

    @Field(order = 5, value = "cruise_speed")
    private Byte cruiseVelocity;

    @Field(order = 6, value = "speeding_speed", mapping = Byte.class)
    private Integer speedingVelocity = 0;

    private String vin;

    public DriveEventData() {

    }

    public DriveEventData(float gForce, String vin, String type) {
      this.gForce = gForce;
      this.vin = vin;
      this.type = type;
    }

    public Long ts() {
      return ts;
    }

    public Float gForce() {
      return gForce;
    }

    /**
     * The byte is masked to unsigned for the bounds check, so negative bytes (128 to 255) are
     * rejected; a code out of range leaves type unchanged. For example, 1 selects "hard_accel".
     */
    public void setType(byte typeByte) {
      if ((typeByte & 0xFF) < ProtocolMessageConfigs.DriveEventData.DriveEventType.values().length) {
        type = ProtocolMessageConfigs.DriveEventData.DriveEventType.values()[typeByte].type;
      }
    }

    /**
     * Finds the constant by its wire string with a linear scan; returns null when type is unset or
     * matches no constant.
     */
    public ProtocolMessageConfigs.DriveEventData.DriveEventType type() {
      ProtocolMessageConfigs.DriveEventData.DriveEventType type = null;
      for (ProtocolMessageConfigs.DriveEventData.DriveEventType t : ProtocolMessageConfigs.DriveEventData.DriveEventType
          .values()) {
        if (t.type.equals(this.type)) {
          type = t;
          break;
        }
      }
      return type;
    }

    public int speedingVelocity() {
      return speedingVelocity;
    }

    public void setSpeedingVelocity(Byte speed) {
      // The speed byte is read unsigned, then divided and truncated, e.g. 0xC8 (200) / 1.60934 =
      // 124.27, stored as 124.
      speedingVelocity = (int) ((speed & 0xFF) / KM_PER_MILE);
    }

    public void setVin(String vin) {
      this.vin = vin;
    }

    /**
     * ts, type and g are always put, even when null; the velocity bytes are put only when set,
     * widened as unsigned to int, and vin only when set.
     */
    public Map<String, Object> serialize() {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("ts", ts);
      map.put("type", type);
      map.put("g", gForce);

      if (startVelocity != null) {
        map.put("start_velocity", (int) (startVelocity & 0xFF));
      }
      if (endVelocity != null) {
        map.put("end_velocity", (int) (endVelocity & 0xFF));
      }
      if (cruiseVelocity != null) {
        map.put("cruise_speed", (int) (cruiseVelocity & 0xFF));
      }
      // speedingVelocity starts at 0, so its key appears unless the field is set to null.
      if (speedingVelocity != null) {
        map.put("speeding_speed", (int) (speedingVelocity));
      }
      if (vin != null) {
        map.put("vin", vin);
      }

      return map;
    }

    /**
     * setType indexes values() by the wire code, so the order of these constants decides the
     * decoding; reordering or inserting constants changes what each code means.
     */
    public static enum DriveEventType {
      HardBrake("hard_brake"),

      HardAccel("hard_accel"),

      CruiseStarted("cruise_start"),

      CruiseEnded("cruise_ended"),

      CruiseAlert("cruise_alert"),

      Speeding("speeding"),

      Idling("idling_on");

      public final String type;

      private DriveEventType(String type) {
        this.type = type;
      }
    };

  }

  public static class SetupResponse {

    @Field(order = 0, value = "device_id")
    private String deviceId;

    /**
     * The wire value is raw bytes, but setEncryptedData stores it as a hex string.
     */
    @Field(order = 1, value = "encrypted_data", mapping = byte[].class)
    private String encryptedData;

    @Field(order = 2, value = "device_nonce")
    private Long deviceNonce;

    Long userNonce; // this member is not a message field.

    public void setEncryptedData(byte[] data) {
      encryptedData = Hex.toHexString(data);
    }

    public Long deviceNonce() {
      return deviceNonce;
    }

    public String deviceId() {
      return deviceId;
    }

    public String encryptedData() {
      return encryptedData;
    }

    public Long userNonce() {
      return userNonce;
    }

  }
}
