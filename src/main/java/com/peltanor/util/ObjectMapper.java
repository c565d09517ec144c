/*
 * Fills plain Java objects from nested string-keyed maps by reflection. For each key, populate
 * looks up a field under the key as given and then under underscore and camel-case variants. It
 * then converts the value: nested maps recurse through mapToClass or mapToType, lists and arrays
 * of maps are mapped element by element, and numbers are converted to the field's numeric type.
 * Keys with no matching field are skipped.
 */
package com.peltanor.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

public class ObjectMapper {
    /**
     * Splits on seperator, which String.split treats as a regex, and capitalizes every part after
     * the first: "start_time" with "_" gives "startTime". The first part keeps its case.
     */
    public static String toCamelCase(String value, String seperator) {
        String amendedValue = value;

        String[] amendedStrings = value.split(seperator);

        int nLength = amendedStrings.length;
        if (nLength > 0) {
            amendedValue = amendedStrings[0];
        }


        for (int i = 1; i < nLength; i++) {
            amendedValue += WordUtils.capitalize(amendedStrings[i]);
        }

        return amendedValue;
    }

    /**
     * Inserts seperator before each uppercase letter except at the start and keeps the letter's
     * case: "startTime" gives "start_Time", and "URL" gives "U_R_L".
     */
    public static String toSeparatedCase(String value, String seperator) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isUpperCase(c) && buffer.length() != 0)
                buffer.append(seperator);
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * A null type returns the map itself cast to T. Otherwise the class needs an accessible
     * no-argument constructor, and a failed instantiation returns null.
     */
    public static <T> T mapToClass(Map<String, Object> map, Class<T> type) {
        T object = null;
        try {
            object = type == null ? (T) map : (T) populate(map, type.newInstance());
        } catch (InstantiationException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        return object;
    }


    /**
     * Plain classes go to mapToClass, and generic array types use their component type. Any other
     * Type, such as a parameterized type, yields null.
     */
    public static <T> T mapToType(Map<String, Object> map, Type type) {
        if (type instanceof Class) {
            return mapToClass(map, (Class<T>) type);
        } else if (type instanceof GenericArrayType) {
            return mapToType(map, ((GenericArrayType) type).getGenericComponentType());
        }
        return null;
    }

    /**
     * Fills object in place and returns it. Values are read by the original key even when the
     * field was found under a converted name.
     */
    public static <T> T populate(Map<String, Object> map, T object) {
        Class<? extends Object> theClass = object.getClass();

        Iterator<String> fieldIterator = map.keySet().iterator();
        String fieldName;
        Field field;
        while (fieldIterator.hasNext()) {
            fieldName = fieldIterator.next();
            field = null;
            // Lookup order: declared field by key, public field (inherited included) by key,
            // public field by separated then camel-case name, and declared field by separated then
            // camel-case name.
            try {
                //find private var
                field = theClass.getDeclaredField(fieldName);
            } catch (SecurityException ignored) {
            } catch (NoSuchFieldException notDeclared) {
                try {
                    //find public var
                    field = theClass.getField(fieldName);
                } catch (SecurityException ignored) {
                } catch (NoSuchFieldException notPublic) {
                    try {
                        //find public var
                        field = theClass.getField(toSeparatedCase(fieldName, "_"));
                    } catch (SecurityException ignored) {
                    } catch (NoSuchFieldException notPublicSeparated) {
                        try {
                            //find public var
                            field = theClass.getField(toCamelCase(fieldName, "_"));
                        } catch (SecurityException ignored) {
                        } catch (NoSuchFieldException notPublicCamel) {
                            try {
                                //find private var
                                field = theClass.getDeclaredField(toSeparatedCase(fieldName, "_"));
                            } catch (SecurityException ignored) {
                            } catch (NoSuchFieldException notDeclaredSeparated) {
                                try {
                                    field = theClass.getDeclaredField(toCamelCase(fieldName, "_"));
                                } catch (SecurityException ignored) {
                                } catch (NoSuchFieldException notDeclaredCamel) {
                                    // The key matches no field under any name, so it is skipped.
                                    continue;
                                }
                            }
                        }
                    }
                }
            }


            // Allows private fields to be written.
            field.setAccessible(true);

            Class<?> fieldType = field.getType();
            Object result = map.get(fieldName);

            // Null values are skipped, so the field keeps its current value.
            if (result != null) {

                try {

                    if (result.getClass().isArray()) {

                        // An array whose element type is a Map type becomes an array of the
                        // field's component type, with each element built by mapToType. Other
                        // arrays pass through unchanged.
                        if (Map.class.isAssignableFrom(result.getClass().getComponentType())) {
                            int mappingResultSize = Array.getLength(result);
                            Object mappingResultArray = Array.newInstance(fieldType.getComponentType(), mappingResultSize);
                            for (int index = 0; index < mappingResultSize; index++) {
                                Array.set(mappingResultArray, index, mapToType((Map<String, Object>) Array.get(result, index), fieldType.getComponentType()));
                            }
                            result = mappingResultArray;
                        }


                    } else if (Map.class.isAssignableFrom(result.getClass())) {

                        result = mapToClass((Map<String, Object>) result, fieldType);

                    } else if (List.class.isAssignableFrom(result.getClass())) {
                        List results = (List) result;
                        List mappingResult = new LinkedList();
                        if (results.size() > 0) {
                            // Only the first element is checked. If it is a map, every element is
                            // mapped to the field's array component type or to the first type
                            // argument of its generic type; otherwise the list is copied as is.
                            if (Map.class.isAssignableFrom(results.get(0).getClass())) {
                                for (Map<String, Object> objectMap : (List<Map<String, Object>>) results) {
                                    mappingResult.add(mapToType(objectMap, fieldType.isArray() ? fieldType.getComponentType()
                                            : ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]));
                                }
                            } else {
                                mappingResult.addAll(results);
                            }
                        }
                        // An array field gets the list copied into a new array of its component
                        // type; any other field gets the LinkedList.
                        if (fieldType.isArray()) {
                            int mappingResultSize = mappingResult.size();
                            Object mappingResultArray = Array.newInstance(fieldType.getComponentType(), mappingResultSize);
                            Iterator it = mappingResult.iterator();
                            for (int index = 0; it.hasNext(); index++) {
                                Object nextObject = it.next();
                                Array.set(mappingResultArray, index, nextObject);
                            }
                            result = mappingResultArray;
                        } else {
                            result = mappingResult;
                        }
                    }

                    // Assigns directly when either type is assignable to the other. Primitive
                    // fields never match here, because int.class is not assignable from Integer,
                    // so they fall to the number branch.
                    if ((fieldType.isAssignableFrom(result.getClass())) || (result.getClass().isAssignableFrom(fieldType))) {
                        field.set(object, result);
                    } else if ((Number.class.isAssignableFrom(fieldType) || fieldType.isPrimitive()) && Number.class.isAssignableFrom(result.getClass())) {
                        //fix numbers
                        Number num = (Number) result;
                        // Converts between number types: a Double 3.7 in an int field becomes 3
                        // through intValue.
                        if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType)) {
                            field.set(object, num.intValue());
                        } else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType)) {
                            field.set(object, num.longValue());
                        } else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType)) {
                            field.set(object, num.floatValue());
                        } else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType)) {
                            field.set(object, num.doubleValue());
                        } else if (Short.class.isAssignableFrom(fieldType) || short.class.isAssignableFrom(fieldType)) {
                            field.set(object, num.shortValue());
                        } else if (Byte.class.isAssignableFrom(fieldType) || byte.class.isAssignableFrom(fieldType)) {
                            field.set(object, num.byteValue());
                        }
                    } else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType)) {
                        // Any other mismatch falls through, and nothing is assigned.
                        field.set(object, ((boolean) result));
                    }
                } catch (IllegalArgumentException e) {
                    // The stack trace is printed, and the field stays unchanged.
                    e.printStackTrace();
                } catch (IllegalAccessException ignored) {
                }

            }
        }

        return object;
    }
}
