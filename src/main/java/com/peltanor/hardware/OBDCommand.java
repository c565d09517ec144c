/*
 * Tracks which OBD request commands count as supported and parses the text an OBD adapter sends
 * back. The supported set is instance state, seeded in the constructor, grown by
 * registerCapabilities and read by isSupported. The static parsers share one pattern: split the
 * response on carriage returns, trim and lowercase each line, then read hex tokens with Scanner in
 * radix 16. parseResponse checks a reply against its command, extractFrames collects multi-frame
 * payloads, and parseVin decodes a VIN from a single-frame or multi-frame reply.
 */
package com.peltanor.hardware;

import com.peltanor.util.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OBDCommand {
    /**
     * Keys are four lowercase hex digits, mode then PID, such as 0100; the values are always true,
     * so only key presence matters.
     */
    private HashMap<String, Boolean> supportedPids = new HashMap();

    public OBDCommand() {
        this.supportedPids.put("0100", true);
        this.supportedPids.put("0120", true);
        this.supportedPids.put("0140", true);
        this.supportedPids.put("0160", true);
        this.supportedPids.put("0900", true);
        this.supportedPids.put("0101", true);
    }

    public void registerCapabilities(List<ProtocolMessageConfigs.VehicleOBDCapabilities> capabilitiesList) {
        Iterator capabilitiesIterator = capabilitiesList.iterator();

        while(capabilitiesIterator.hasNext()) {
            ProtocolMessageConfigs.VehicleOBDCapabilities capabilities = (ProtocolMessageConfigs.VehicleOBDCapabilities)capabilitiesIterator.next();
            if(capabilities.pids() != null) {
                Iterator pidIterator = capabilities.pids().iterator();

                while(pidIterator.hasNext()) {
                    Integer pid = (Integer)pidIterator.next();
                    // Formats mode and PID as two lowercase hex digits each, so mode 1 with PID 12
                    // becomes 010c; a capability whose pids() is null adds nothing, and a key
                    // already present is simply overwritten.
                    this.supportedPids.put(String.format("%02x%02x", new Object[]{Integer.valueOf(capabilities.mode()), pid}), true);
                }
            }
        }

    }

    public boolean isSupported(String command) {
        if(command == null) {
            return false;
        } else if(!command.toLowerCase().startsWith("at") && command.trim().toLowerCase().length() > 2) {
            return this.supportedPids.containsKey(command);
        } else {
            return true;
        }
    }

    // a response's mode byte is the command's mode plus 0x40
    private static boolean matchesHeader(String command, String line) {
        Scanner commandScanner = new Scanner(command.substring(0, 2));
        if(commandScanner.hasNextInt(16)) {
            int expectedMode = commandScanner.nextInt(16) + 64;
            Scanner lineScanner = new Scanner(line);
            if(lineScanner.hasNextInt(16) && lineScanner.nextInt(16) == expectedMode) {
                return true;
            }
        }

        return false;
    }

    /**
     * parseResponse() validates an OBD response against the command string sent to the OBD device.
     * <p>
     * The first boolean tells whether a response to the command was identified.
     * </p>
     * <p>
     * The second boolean flags a multi-frame response, i.e. one whose second line is a numbered continuation frame.
     * </p>
     *
     * @param command The Command submitted to the OBD device
     * @param response The Response received
     * @return whether the response matches the command, and whether it is a multi-frame response
     */
    public static Pair<Boolean, Boolean> parseResponse(String command, String response) {
        if(command != null && response != null) {
            String[] lines = response.split("\\r");
            String[] source = lines;
            int count = lines.length;
            int index = 0;

            String[] target;
            int i;
            String line;
            for(i = 0; i < count; ++i) {
                line = source[i];
                target = lines;
                int slot = index++;
                target[slot] = line.trim().toLowerCase();
            }

            if(command.length() > 4) {
                command = command.substring(0, 4);
            }

            source = lines;
            count = lines.length;

            // Any line whose first token is the expected response mode is a single-frame match,
            // reported as (true, false).
            for(i = 0; i < count; ++i) {
                line = source[i];
                if(matchesHeader(command, line)) {
                    return new Pair(true, false);
                }
            }

            if(lines.length < 2) {
                return new Pair(false, false);
            } else {
                Pattern framePattern = Pattern.compile("\\d+\\:");

                if(new Scanner(lines[0]).hasNextInt(16)) {
                    Matcher frameMatcher = framePattern.matcher(lines[1]);
                    if(!frameMatcher.find()) {
                        return new Pair(false, false);
                    } else {
                        return matchesHeader(command, lines[1].substring(frameMatcher.end()))?new Pair(true, true):new Pair(false, true);
                    }
                } else {
                    return new Pair(false, false);
                }
            }
        } else {
            return new Pair(false, false);
        }
    }

    /**
     * A byte-count header line must come before any numbered line; a numbered line first leaves
     * frame null and throws NullPointerException.
     */
    public static List<ByteBuffer> extractFrames(String response) {
        String[] lines = response.split("\\r");
        String[] source = lines;
        int count = lines.length;
        int index = 0;

        String[] target;
        int i;
        String line;
        for(i = 0; i < count; ++i) {
            line = source[i];
            target = lines;
            int slot = index++;
            target[slot] = line.trim().toLowerCase();
        }

        ArrayList frames = new ArrayList();
        Pattern framePattern = Pattern.compile("\\d+\\:");
        ByteArrayOutputStream frame = null;
        int frameLength = 0;
        source = lines;
        count = lines.length;

        for(i = 0; i < count; ++i) {
            line = source[i];
            Scanner lineScanner = new Scanner(line);
            Matcher frameMatcher = framePattern.matcher(line);
            // A line without a frame marker is the byte-count header (mode and PID bytes are not
            // kept); one whose first token is not hex ends parsing, and the frames collected so
            // far are returned.
            if(!frameMatcher.find()) {
                if(!lineScanner.hasNextInt(16)) {
                    return frames;
                }

                // The header's byte count minus the two mode and PID bytes is the frame length:
                // header 014 gives 0x14 - 2 = 18, which for a reply of 49 02 01 and 17 characters
                // is the 01 byte plus the 17 characters.
                frameLength = lineScanner.nextInt(16) - 2;
                frame = new ByteArrayOutputStream();
            } else {
                Scanner dataScanner = new Scanner(line.substring(frameMatcher.end()));
                // Whenever the buffer is empty, including straight after a frame completes, the
                // first two tokens of the numbered line are dropped as mode and PID; a line with
                // fewer than two tokens then throws NoSuchElementException.
                if(frame.size() == 0) {
                    dataScanner.nextInt(16);
                    dataScanner.nextInt(16);
                }

                while(dataScanner.hasNextInt(16)) {
                    frame.write(dataScanner.nextInt(16) & 255);
                    // A frame is added only when it reaches exactly frameLength bytes, so bytes of
                    // an unfinished last frame are not returned.
                    if(frame.size() == frameLength) {
                        frames.add(ByteBuffer.wrap(frame.toByteArray()));
                        frame = new ByteArrayOutputStream();
                    }
                }
            }
        }

        return frames;
    }

    private static String decodeAscii(String[] lines) {
        String text = "";
        for(String line : lines) {
            Scanner scanner = new Scanner(line);
            if(scanner.hasNextInt(16)) {
                scanner.nextInt(16);
            }

            if(scanner.hasNextInt(16)) {
                scanner.nextInt(16);
            }

            if(scanner.hasNextInt(16)) {
                scanner.nextInt(16);
            }

            while(scanner.hasNextInt(16)) {
                int value = scanner.nextInt(16);
                if(!Character.isISOControl((char) value)) {
                    text = text + String.format("%c", new Object[]{Integer.valueOf(value)});
                }
            }
        }

        return text.toLowerCase();
    }

    public static String parseVin(String response) {
        String[] lines = response.split("\r");
        String[] source = lines;
        int count = lines.length;
        int index = 0;

        String[] target;
        int i;
        String line;
        for(i = 0; i < count; ++i) {
            line = source[i];
            target = lines;
            int slot = index++;
            target[slot] = line.trim().toLowerCase();
        }

        line = lines[0];
        Scanner modeScanner = new Scanner(line);
        // Defaults to 0 when the first token is not hex, which sends the reply down the
        // multi-frame path.
        Integer mode = 0;
        if(modeScanner.hasNextInt(16)) {
            mode = Integer.valueOf(modeScanner.nextInt(16));
        }

        // 0x49 (73) is the mode 09 response, so every line carries its own header and decodeAscii
        // handles it; any other first value above 0x20 returns null, while a byte-count header
        // such as 014 (0x14) continues.
        if(mode.intValue() == 73) {
            return decodeAscii(lines);
        } else if(mode.intValue() > 32) {
            return null;
        } else if(lines.length < 2) {
            return null;
        } else {
            String[] dataLines = Arrays.copyOfRange(lines, 1, lines.length);
            String firstDataLine = dataLines[0];
            String[] tokens = firstDataLine.trim().split("\\s");
            if(tokens.length < 4) {
                return null;
            } else {
                String[] headerTokens = Arrays.copyOfRange(tokens, 1, tokens.length);
                // These tokens follow the 0: marker and are parsed as decimal, so the check
                // compares the literal text 49, 02 and 01; a token such as 4a throws
                // NumberFormatException.
                if(Integer.parseInt(headerTokens[0]) == 49 && Integer.parseInt(headerTokens[1]) == 2 && Integer.parseInt(headerTokens[2]) == 1) {
                    dataLines = Arrays.copyOfRange(dataLines, 1, dataLines.length);
                    headerTokens = Arrays.copyOfRange(headerTokens, 3, headerTokens.length);
                    String vin = "";
                    String[] vinTokens = headerTokens;
                    int tokenCount = headerTokens.length;

                    // Characters come from the hex tokens after 49 02 01 on the first data line,
                    // then from every token after the frame marker on later lines.
                    for(int t = 0; t < tokenCount; ++t) {
                        String token = vinTokens[t];
                        Scanner tokenScanner = new Scanner(token);
                        if(tokenScanner.hasNextInt(16)) {
                            vin = vin + String.format("%c", new Object[]{Integer.valueOf(tokenScanner.nextInt(16))});
                        }
                    }

                    source = dataLines;
                    count = dataLines.length;

                    for(i = 0; i < count; ++i) {
                        line = source[i];
                        tokens = line.trim().split("\\s");
                        String[] lineTokens = Arrays.copyOfRange(tokens, 1, tokens.length);

                        for(String lineToken : lineTokens) {
                            Scanner lineTokenScanner = new Scanner(lineToken);
                            if(lineTokenScanner.hasNextInt(16)) {
                                vin = vin + String.format("%c", new Object[]{Integer.valueOf(lineTokenScanner.nextInt(16))});
                            }
                        }
                    }

                    // Fewer than 17 decoded characters returns null; longer results are returned
                    // whole, lowercased.
                    if(vin.length() < 17) {
                        return null;
                    } else {
                        return vin.toLowerCase();
                    }
                } else {
                    return null;
                }
            }
        }
    }
}
