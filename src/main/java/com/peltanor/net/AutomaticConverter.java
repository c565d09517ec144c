/*
 * Converts Retrofit 1 request and response bodies. On the way in, String responses are read as raw
 * text, LinkInfoList and Scores are parsed directly by Gson, and every other type is read
 * leniently into a Map that ObjectMapper turns into the requested type. On the way out, NEWTON
 * bodies are sent as uncompressed JSON bytes, while other API types are URL-encoded and then
 * gzipped by AutomaticTypedOutput. The apiType fixed at construction picks the output branch, and
 * gzipMe reads it again to decide the "data=" prefix.
 */
package com.peltanor.net;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.peltanor.util.ObjectMapper;
import com.peltanor.util.logger.AutomaticLogManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class AutomaticConverter implements Converter {

    private static final String TAG = "AutomaticConverter";
    private final Gson gson;


    /**
     * This value must be non-null whenever a gzipped body is built, since gzipMe switches on it
     * and a switch on null throws NullPointerException.
     */
    private ApiFieldsInternal.ApiType apiType;

    /**
     * This is a shared static instance whose registered adapter controls how UploadData is
     * written; it is used only for that type in toBody.
     */
    public static Gson logFileGson = new GsonBuilder()
            .registerTypeAdapter(RequestsInternal.UploadData.class, new RequestsInternal.LogFileWriterAdapter()).create();


    /**
     * This value only ends up in the charset parameter of the outgoing mime type.
     */
    private String encoding;

    /**
     * Holds the finished body bytes in memory, so length() and writeTo always describe the same,
     * already-compressed data.
     */
    private class AutomaticTypedOutput implements TypedOutput {

        private final String mimeType;

        private final byte[] bytes;
        private boolean gzip;
        private boolean useChunkedEncoding;

        AutomaticTypedOutput(byte[] bytes, String encoding, boolean gzip) {
            mimeType = "application/json; charset=" + encoding;
            this.gzip = gzip;
            useChunkedEncoding = false;
            // Compressing in the constructor means length() reports the compressed size, which
            // matches what writeTo sends.
            if (gzip) {
                this.bytes = gzipMe(bytes);
            } else {
                this.bytes = bytes;
            }
        }

        AutomaticTypedOutput(byte[] bytes, String encoding, boolean gzip,
                             boolean useChunkedEncoding) {
            this(bytes, encoding, gzip);
            this.useChunkedEncoding = useChunkedEncoding;
        }

        /**
         * For V3, "data=" is written inside the compressed stream ahead of the payload. For
         * example, {"a":1} URL-encodes to %7B%22a%22%3A1%7D, and the server decompresses
         * data=%7B%22a%22%3A1%7D.
         */
        private byte[] gzipMe(byte[] bytes) {
            ByteArrayOutputStream compressedOutputStream = new ByteArrayOutputStream();
            String prefix = null;
            switch (apiType) {
                case V3:
                    prefix = "data=";
                    break;
                default:
                    break;
            }
            try {
                GZIPOutputStream encodingOutputStream = new GZIPOutputStream(compressedOutputStream);
                if (prefix != null) {
                    encodingOutputStream.write(prefix.getBytes());
                }
                encodingOutputStream.write(bytes);
                // Closing writes the gzip trailer, so it must happen before toByteArray or the
                // returned data would be incomplete.
                encodingOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return compressedOutputStream.toByteArray();
        }

        @Override
        public String fileName() {
            return null;
        }

        @Override public String mimeType() {
            return mimeType;
        }

        @Override
        public long length() {
            // A length of -1 marks the size as unknown, so the HTTP client streams the body with
            // chunked transfer encoding instead of sending a Content-Length header.
            if (useChunkedEncoding) {
                AutomaticLogManager.logWithMessage(Log.DEBUG, TAG, "Attempting to use chunked encoding");
                return -1;
            }
            return bytes.length;
        }

        @Override public void writeTo(OutputStream out) throws IOException {
            out.write(bytes);
        }

    }

    public AutomaticConverter(Gson gson, ApiFieldsInternal.ApiType type) {
        this(gson, "UTF-8" , type);
    }

    public AutomaticConverter(Gson gson, String encoding, ApiFieldsInternal.ApiType type) {
        this.gson = gson;
        this.encoding = encoding;
        this.apiType = type;
    }



    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {

        String charset = "UTF-8";

        // The charset parsed from the mime type is used only by the generic map path below; the
        // three special branches always decode as UTF-8.
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType());
        }

        if (type.equals(String.class)) {
           try {
                return CharStreams.toString(new InputStreamReader(body.in(), Charsets.UTF_8));
           }
           catch (IOException e) {
               e.printStackTrace();
               throw new ConversionException(e);
           }

        }
        // these types are parsed directly with gson instead of through the map
        else if (type.equals(ResponsesInternal.LinkInfoList.class)){
           try {
                return gson.fromJson(CharStreams.toString(new InputStreamReader(body.in(), Charsets.UTF_8)), ResponsesInternal.LinkInfoList.class);
           }
           catch (IOException e) {
               e.printStackTrace();
               throw new ConversionException(e);
           }
        }
        else if (type.equals(ResponsesInternal.Scores.class)) {
            try {
                return gson.fromJson(CharStreams.toString(new InputStreamReader(body.in(), Charsets.UTF_8)), ResponsesInternal.Scores.class);
            }
            catch (IOException e) {
                e.printStackTrace();
                throw new ConversionException(e);
            }
        }

        JsonReader jsonReader = null;
        try {
            Object object = null;
            jsonReader = new JsonReader(new InputStreamReader(body.in(), charset));

            jsonReader.setLenient(true);
            // A lenient Gson parse accepts loosely formed JSON. An empty body yields null here, so
            // the method returns null rather than throwing.
            Map castedResponse = gson.fromJson(jsonReader, Map.class);
            if (castedResponse != null) {
                object = ObjectMapper.mapToType(castedResponse, type);
            }

            return object;
        } catch (IOException e) {
            throw  new ConversionException(e);
        } catch (JsonParseException e) {
            throw new ConversionException(e);
        } finally {
            // The reader is closed in every case, including parse failures that were rethrown as
            // ConversionException.
            if (jsonReader != null) try{ jsonReader.close();} catch (IOException e) {e.printStackTrace();}
        }
    }

    @Override public TypedOutput toBody(Object object) {
        if (object instanceof String) {
            String castedString = (String)object;
             // NEWTON sends the string as-is. Every other API type URL-encodes it first, so "a b"
             // becomes "a+b" before gzip and any V3 prefix are applied.
             if (apiType == ApiFieldsInternal.ApiType.NEWTON) {
                 // does not send as a uri encoded string, does not use gzip
                 return new AutomaticTypedOutput(castedString.getBytes(),
                         encoding, false);
             } else  {
                 // defaults to uri escaping
                         return new AutomaticTypedOutput(URLEncoder.encode(castedString).getBytes(),
                         encoding, true);
             }

        } else if (object instanceof RequestsInternal.UploadData) {
            // log file is in a particular json format using Adapter, so we must use logFileGson
            // the log file is sent gzipped with chunked encoding.
             return new AutomaticTypedOutput(URLEncoder.encode(logFileGson.toJson(object)).getBytes(), encoding, true, true);

         } else {
            // The same split as for strings applies, but the payload is the Gson JSON of the
            // object.
            if (apiType == ApiFieldsInternal.ApiType.NEWTON) {
                // does not send as a uri encoded string, does not use gzip
                return new AutomaticTypedOutput(gson.toJson(object).getBytes(),
                        encoding, false);
            } else  {
                return new AutomaticTypedOutput(URLEncoder.encode(gson.toJson(object)).getBytes(),
                        encoding, true);
            }

        }

    }

}
