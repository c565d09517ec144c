/*
 * Describes an ordered list of typed slots and converts between that layout and bytes, with
 * records as annotated objects of T or as string-keyed maps. Either constructor fills names and
 * types in parallel, so index i in both lists is slot i. decode reads records until a zero bitmask
 * or the end of input, reading one value per set bit; encode turns objects into maps, and
 * encodeMaps writes them. An optional ValueMapper set before decoding rewrites each decoded value.
 */
package com.peltanor.platform.message;

import com.google.common.primitives.Primitives;
import com.peltanor.platform.Varint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolMessageConfig <T> {

	/**
	 * Hook applied by decode to every non-null value, given the slot's wire key; its return value
	 * is what gets stored.
	 */
	public interface ValueMapper {
		public Object map(String key, Object v);
	}
	
	/**
	 * Wire types a slot can have; clazz links each to the Java type of its values, and
	 * DATA_TYPE_MAX is a placeholder with no class.
	 */
	public enum ProtocolMessageTypes {
		INTEGER(Integer.class),
		BYTE(Byte.class),
		SHORT(Short.class),
		LONG(Long.class),
		BYTE_ARRAY(byte[].class),
		STRING(String.class),
		FIXED_DECIMAL(Double.class),
		BOOLEAN(Boolean.class),
		SHORT_ARRAY(short[].class),
		DATA_TYPE_MAX(null);
		
		Class clazz;
		private ProtocolMessageTypes(Class clazz) {
			this.clazz = clazz;
		}
		
		/**
		 * Returns the first constant whose class accepts c after boxing primitives, so int maps to
		 * INTEGER and double to FIXED_DECIMAL; a type with no match, such as Float, gives null.
		 */
		public static ProtocolMessageTypes typeOfClass(Class c) {
			if(c.isPrimitive()) 
				c = Primitives.wrap(c);
			for(ProtocolMessageTypes type : ProtocolMessageTypes.values()) {
				if(type != DATA_TYPE_MAX && type.clazz.isAssignableFrom(c))
					return type;
			}
			return null;
		}
	};
	
	private List<String> names;	
	private ArrayList<ProtocolMessageTypes> types;
	private Class<T> type;
	/**
	 * Goes from wire key to the Java field that holds it; used only for object records.
	 */
	private Map<String, java.lang.reflect.Field> nameMap;

	private ValueMapper mapper;

	/**
	 * True when built from a map layout; records are then LinkedHashMaps cast to T instead of
	 * instances of type.
	 */
	private boolean mapToHashMap;
	
	private ProtocolMessageConfig() {
		names = new ArrayList<String>();
		types = new ArrayList<ProtocolMessageConfig.ProtocolMessageTypes>();
		nameMap = new HashMap<String, java.lang.reflect.Field>();
	}
	
	/**
	 * Builds the layout from fields carrying the Field annotation; getDeclaredFields has no fixed
	 * order, so each field's order value picks its slot.
	 */
	public ProtocolMessageConfig(Class<T> cfg) {
		this();
		type = cfg;
		names = new ArrayList<String>();
		Map <java.lang.reflect.Field, Integer> orderMap = new HashMap<java.lang.reflect.Field, Integer>();
		// The first pass puts one placeholder per annotated field, so orders must be exactly 0 to
		// n-1: three annotated fields need orders 0, 1 and 2, and an order of 3 would make set
		// throw IndexOutOfBoundsException.
		for(java.lang.reflect.Field f : type.getDeclaredFields()) {
			if(f.getAnnotation(Field.class) != null) {
				orderMap.put(f, f.getAnnotation(Field.class).order());
				types.add(ProtocolMessageTypes.DATA_TYPE_MAX); //placeholder so the set calls below have a slot
				names.add(f.getName());
			}
		}
		
		for(java.lang.reflect.Field f : type.getDeclaredFields()) {
			if(f.getAnnotation(Field.class) != null) {
				Field annotation = f.getAnnotation(Field.class);
				nameMap.put(annotation.value(), f);
				names.set(orderMap.get(f), annotation.value());
				// A mapping other than Object.class replaces the field's declared type when
				// choosing the wire type.
				if(annotation.mapping() != Object.class ) { 
					types.set(orderMap.get(f), ProtocolMessageTypes.typeOfClass(annotation.mapping()));
				}
				else {
					types.set(orderMap.get(f), ProtocolMessageTypes.typeOfClass(f.getType()));
				}
			}
		}
	}
	
	/**
	 * Uses the map's iteration order as slot order, so the first entry is bit 0 of each record's
	 * bitmask.
	 */
	public ProtocolMessageConfig(LinkedHashMap<String, ProtocolMessageTypes> cfg) {
		this();
		for(Map.Entry<String, ProtocolMessageTypes> entry : cfg.entrySet()) {
			names.add(entry.getKey());
			types.add(entry.getValue());
		}
		mapToHashMap = true;
	}
	
	public void setMapper(ValueMapper mapper) {
		this.mapper = mapper;
	}
	
	/**
	 * Reads records from offset on; each starts with an unsigned varint bitmask where bit i means
	 * slot i is present, and a bitmask of 0 ends the list.
	 */
	public List<T> decode(byte[] in, int offset) {
		List<T> ret = new ArrayList<T>();
		Object[] typeObjects = types.toArray();
		try {
			DataInputStream bais = new DataInputStream(new ByteArrayInputStream(in, offset, in.length - offset));
			int i = 0;
			while(true) {
				// Any IOException, including EOFException from checkLength or a short read, jumps
				// to the outer catch, which returns the records completed so far and drops the one
				// in progress.
				int flag = Varint.readUnsignedVarInt(bais);
				if(flag == 0) return ret;
				Map<String, Object> next = new LinkedHashMap<String, Object>();
				i=0;
				int num = 0;				
				// Reads one value per set bit in ascending bit order: a flag of 5 (binary 101)
				// reads slot 0, then slot 2.
				while(num < Integer.bitCount(flag)) {					
					// advance to the next field present in the bitmask
					while((1 << i & flag) != 1 << i) { i++; }
					// Set bits past the last slot end the record without reading more, leaving
					// their bytes unread.
					if(i >= typeObjects.length) break;
					ProtocolMessageTypes t = (ProtocolMessageTypes)(typeObjects[i]);
					Object value = null;
					switch(t) {
					case BOOLEAN:
						// A boolean takes one byte; any nonzero byte is true.
						value = bais.readByte() != 0;
						break;
					case BYTE:
						value = bais.readByte();
						break;
					case BYTE_ARRAY:
						try {
							byte[] arr = null;
							// The length is a varint byte count; if reading it throws
							// IllegalArgumentException the value becomes an empty array.
							arr = new byte[checkLength(Varint.readUnsignedVarInt(bais), 1, bais)];
							bais.read(arr);
							value = arr;
						}
						catch(IllegalArgumentException e) {
							value = new byte[0];
						}
						break;
					case SHORT_ARRAY:
						try {
							// The varint gives a byte count, halved to a count of big-endian
							// shorts: 6 means 3 shorts.
							int length = checkLength(Varint.readUnsignedVarInt(bais) / 2, 2, bais);
							short[] shorts = new short[length];
							for(int j = 0; j < length; j++) {
								shorts[j] = bais.readShort();
							}
							value = shorts;
						}
						catch(IllegalArgumentException e) {
							value = new short[0];
						}
						break;
					case FIXED_DECIMAL:
						// three-byte integer part, right-aligned in a four-byte buffer
						byte[] intBytes = new byte[4];				
						// Three big-endian bytes fill the low end of a four-byte buffer, so the
						// whole part is unsigned, up to 16777215; the next unsigned short over
						// 65535 is the fraction. Bytes 00 00 05 80 00 give 5 + 32768/65535, about
						// 5.50001.
						bais.read(intBytes, 1, 3);
						double fracPart = bais.readUnsignedShort() / 65535.0;
						int intPart = ByteBuffer.wrap(intBytes).getInt();
						value = intPart + fracPart;				
						break;
					case INTEGER:
						try {
						value = Varint.readUnsignedVarInt(bais);
						}
						catch(IllegalArgumentException e) {
							value = 0;
						}
						break;
					case LONG:
						try {
							value = Varint.readUnsignedVarLong(bais);
						}
						catch(IllegalArgumentException e) {
							value = 0L;
						}
						break;
					case SHORT:
						value = bais.readShort();
						break;
					case STRING:
						ByteArrayOutputStream stringByte = new ByteArrayOutputStream();
						byte b;
						// Collects bytes up to a zero terminator and decodes them with the
						// platform default charset; the zero is consumed but not kept.
						while((b = bais.readByte()) != 0) {
							stringByte.write(b);
						}
						value = new String(stringByte.toByteArray());
						break;
					default:
						break;
					
					}
					if(value != null && mapper != null) {
						value = mapper.map(names.get(i), value);
					}
					next.put(names.get(i), value);
					num++; i++;
				}
				
				// Object records need a no-argument constructor that newInstance can call; if it
				// fails the stack trace is printed and that record is skipped.
				if(!mapToHashMap) {
					
					try {
						T record = type.newInstance();
						for(Map.Entry<String, Object> e : next.entrySet()) {
							try {
								// Map keys are wire keys, so nameMap turns each back into its Java
								// field.
								java.lang.reflect.Field f = nameMap.get(e.getKey());
								
								if(f == null) {
									Logger.getLogger(this.getClass().getSimpleName()).log(Level.INFO, "Unknown Field");
									continue;
								}
								
								// The setter name is set plus the Java field name with its first
								// letter upper-cased, so speed gives setSpeed; the boxed value
								// class is tried first, then its primitive, so setSpeed(int)
								// matches an Integer value.
								String lostOfChars = f.getName().substring(1);
								String upperCaseChar = f.getName().substring(0 , 1).toUpperCase();
								String fieldName = upperCaseChar + lostOfChars;
								Method m = null;
								try {
									m = type.getMethod("set" + fieldName, e.getValue().getClass());
								}
								catch(NoSuchMethodException ex) {
									//looks for a primitive type equivalent!
									try {
										Class unboxed = Primitives.unwrap(e.getValue().getClass());
										m = type.getMethod("set" + fieldName, unboxed);
									}
									catch(NoSuchMethodException ex2) {}
								}
								
								// Without a matching setter the field is written directly, made
								// accessible first if needed; reflection errors are printed and
								// only that field is skipped.
								if(m != null) {
									m.invoke(record, e.getValue());
								}
								else if(f.isAccessible()) {
									f.set(record, e.getValue());
								}								
								else {
									f.setAccessible(true);
									f.set(record, e.getValue());
								}
							}
							catch(IllegalAccessException ex) {
								ex.printStackTrace();
							}
							catch(SecurityException ex) {
								ex.printStackTrace();
							}
							catch(IllegalArgumentException ex) {
								ex.printStackTrace();
							} catch (InvocationTargetException ex) {
								ex.printStackTrace();
							}			
						}
						ret.add(record);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				else {
					// Map records are the LinkedHashMaps themselves, keyed by wire key in bit
					// order.
					ret.add((T) next);					
				}
				
			}		
		} catch (IOException e) {
			//If we reached an unexpected end, we need to return the data we want.
		}
		return ret;
	}
	
	/**
	 * Decodes from the start of the array.
	 */
	public List<T> decode(byte[] in) {
		return decode(in, 0);
	}
	
	private static int checkLength(int length, int elementSize, DataInputStream in) throws IOException {
		// Throws EOFException when length is negative or length times elementSize exceeds the
		// bytes left; the long multiply keeps a length of 2^30 with size 2 from overflowing int.
		if(length < 0 || (long) length * elementSize > in.available())
			throw new EOFException();
		return length;
	}
	
	/**
	 * Writes each map's non-null values in slot order, with no bitmask before a record and no
	 * terminator after the list; keys not in names are ignored.
	 */
	private byte[] encodeMaps(List<Map<String, Object>> in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(Map<String, Object> map : in) {
			// Each DataOutputStream writes straight through to the same baos, so all maps end up
			// in one array.
			DataOutputStream dos = new DataOutputStream(baos);
			for(int index = 0; index < names.size(); index++) {
				// Values are written in index order; keys missing from names are not written.
				String s = names.get(index);
				if(map.get(s) == null) continue;
				ProtocolMessageTypes t = types.get(index);
				switch(t) {
				case BOOLEAN:
					dos.writeBoolean((Boolean) map.get(s));
					break;
				case BYTE:
					dos.writeByte((Byte) map.get(s));
					break;
				case BYTE_ARRAY:
					byte[] b = (byte[]) map.get(s);
					Varint.writeUnsignedVarInt(b.length, dos);
					dos.write(b);
					break;
				// Fixed decimals write nothing, so such slots are dropped from the output.
				case FIXED_DECIMAL:
					// not encoded
					break;
				case INTEGER:
					Varint.writeUnsignedVarInt((Integer) map.get(s), dos); 
					break;
				case LONG:
					Varint.writeUnsignedVarLong((Long) map.get(s), dos);
					break;
				case SHORT:
					dos.writeShort((Short) map.get(s));
					break;
				case STRING:
					// Strings use the platform default charset plus a zero byte, the layout decode
					// reads back.
					dos.write(((String) map.get(s)).getBytes());
					dos.writeByte(0);
					break;
				case SHORT_ARRAY:
					short shorts[] = (short[]) map.get(s);
					// The length written is the byte count: 3 shorts write 6, which decode halves
					// back to 3.
					Varint.writeUnsignedVarInt(shorts.length * 2, dos);
					for(Short ss : shorts) 
						dos.writeShort(ss);
					break;
				default:
					break;
				}
			}		
		}
		return baos.toByteArray();
	}

	/**
	 * Returns null if writing fails, or if a getter throws or cannot be called on an object
	 * record.
	 */
	public byte[] encode(List<T> list) {
		byte[] ret = null;
		if(mapToHashMap) {
			try {
				ret = encodeMaps((List<Map<String, Object>>) list);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			List<Map<String, Object>> mapList = new ArrayList<Map<String,Object>>();
			for(T t : list) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Each value comes from a public method named exactly as the wire key, else from
				// get plus the capitalized field name, else from the field itself; null values are
				// left out of the map.
				for(String name : names) {					
					java.lang.reflect.Field f = nameMap.get(name);
					Method m = null;
					String lostOfChars = f.getName().substring(1);
					String upperCaseChar = f.getName().substring(0 , 1).toUpperCase();
					String fieldName = upperCaseChar + lostOfChars;
					
					try {
						m = type.getMethod(name);
					}
					catch(NoSuchMethodException ex) {
						try {
							m = type.getMethod("get" + fieldName);
						} catch (NoSuchMethodException ex2) {
							m = null;
						}
					}
					Object value;
					if(m == null) {
						f.setAccessible(true);
						value = null;
						try {
							value = f.get(t);
						} catch (IllegalAccessException e) {
							e.printStackTrace();	
						}
					}
					else {
						try {
							value = m.invoke(t);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							return null;
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							return null;
						}
					}
					if(value != null)
						map.put(name, value);
				}
				mapList.add(map);				
			}
			try {
				ret = encodeMaps(mapList);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
