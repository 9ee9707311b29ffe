// Stand-in for the inverter, a device that can't be had here: not a rebuild of it.
package net.galvitec.btcontrol705.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the inverter (a device, not a rebuild of it). On one thread that lives for the
 * whole session it plays the remote end of Robolectric's Bluetooth socket: it takes each command
 * that the app writes, answers it from its own state with the packets that MainActivity reads, and
 * sends a live packet every 500 ms while its host has set readings. It writes one packet at a time
 * and waits until the app has read it, so that each read is one packet.
 */
public class Inverter extends Thread {
    private static final Pattern PARAMETER = Pattern.compile("AT(\\d\\d)par(-?\\d+)");
    private final BluetoothSocket socket;
    private final PipedOutputStream toApp;
    private final PipedInputStream fromApp;
    private final InputStream appInput;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Settings AT00par to AT17par: AT10 the dimmer level, AT11 the checkbox mask, AT16 the type. */
    private final int[] settings = new int[18];
    /** str12, str22, str32, str42, str52, str62, str72, str82, then str112, str122, str132. */
    private volatile int[] readings;
    private volatile String mode = "03";
    private volatile boolean extended;
    private volatile boolean running = true;
    private volatile boolean dropped;

    public Inverter(BluetoothSocket socket) throws IOException {
        super("inverter");
        this.socket = socket;
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        appInput = socket.getInputStream();
        settings[5] = 120;
        settings[10] = 50;
    }

    /** The extended form: 83-byte settings with str09p, 54-byte live packets. */
    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public synchronized void setSetting(int number, int value) {
        settings[number] = value;
    }

    /** The values measured, in the order of the live packet; live packets start. */
    public void setReadings(int... values) {
        readings = Arrays.copyOf(values, 11);
    }

    public void stopReadings() {
        readings = null;
    }

    /** The link is lost: the app's reads end and its writes fail. */
    public void dropLink() throws IOException {
        dropped = true;
        toApp.close();
        fromApp.close();
    }

    /** Every command received so far, without its "\r". */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public void finish() throws InterruptedException {
        running = false;
        join();
    }

    @Override
    public void run() {
        long nextLive = 0;
        try {
            while (running) {
                if (!dropped && fromApp.available() > 0) {
                    byte[] read = new byte[fromApp.available()];
                    int size = fromApp.read(read);
                    // A single 0 byte is the app's link probe; text without "\r" is one command.
                    String text = new String(read, 0, size, StandardCharsets.UTF_8).replace("\0", "");
                    for (String command : text.split("\r")) {
                        if (!command.isEmpty()) {
                            commands.add(command);
                            answer(command);
                        }
                    }
                }
                int[] values = readings;
                if (!dropped && values != null && socket.isConnected() && System.nanoTime() / 1000000 >= nextLive) {
                    nextLive = System.nanoTime() / 1000000 + 500;
                    send(livePacket(values));
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(String command) throws IOException, InterruptedException {
        Matcher parameter = PARAMETER.matcher(command);
        if (command.equals("ATinfo")) {
            char[] packet = blank(43, 'A');
            put(packet, 0, "ATinfo\"");
            put(packet, 18, "1.05");
            put(packet, 30, "20261217");
            send(packet);
        } else if (command.equals("ATgsets")) {
            send(settingsPacket());
        } else if (command.equals("ATmode2") || command.equals("ATmode3")) {
            mode = "0" + command.charAt(6);
            char[] packet = blank(18, 'A');
            put(packet, 0, command + "\"OK");
            send(packet);
            send(settingsPacket());
        } else if (parameter.matches() && Integer.parseInt(parameter.group(1)) < settings.length) {
            setSetting(Integer.parseInt(parameter.group(1)), Integer.parseInt(parameter.group(2)));
            send(settingsPacket());
        }
    }

    private synchronized char[] settingsPacket() {
        char[] packet = blank(extended ? 83 : 77, '>');
        put(packet, 1, mode);
        for (int i = 0; i < 9; i++) {
            put(packet, 4 + 4 * i, 3, settings[i]);
        }
        put(packet, 40, 5, settings[9]);
        for (int i = 10; i < 16; i++) {
            put(packet, 46 + 4 * (i - 10), 3, settings[i]);
        }
        put(packet, 70, 2, settings[16]);
        if (extended) {
            put(packet, 73, 5, settings[17]);
        }
        return packet;
    }

    private char[] livePacket(int[] values) {
        char[] packet = blank(extended ? 54 : 39, '*');
        for (int i = 0; i < 5; i++) {
            put(packet, 1 + 4 * i, 3, values[i]);
        }
        put(packet, 21, 5, values[5]);
        put(packet, 27, 3, values[6]);
        put(packet, 31, 3, values[7]);
        if (extended) {
            put(packet, 35, 3, values[8]);
            put(packet, 39, 3, values[9]);
            put(packet, 43, 6, values[10]);
        }
        return packet;
    }

    /** A packet of that length: the marker, separators, and "\r\n" at its end. */
    private static char[] blank(int length, char marker) {
        char[] packet = new char[length];
        Arrays.fill(packet, ';');
        packet[0] = marker;
        packet[length - 2] = '\r';
        packet[length - 1] = '\n';
        return packet;
    }

    private static void put(char[] packet, int offset, int width, int value) {
        put(packet, offset, String.format("%0" + width + "d", value));
    }

    private static void put(char[] packet, int offset, String field) {
        field.getChars(0, field.length(), packet, offset);
    }

    private void send(char[] packet) throws InterruptedException {
        try {
            toApp.write(new String(packet).getBytes(StandardCharsets.UTF_8));
            toApp.flush();
            for (int i = 0; i < 200 && running && appInput.available() > 0; i++) {
                Thread.sleep(5);
            }
        } catch (IOException e) {
            // The app is not reading (it closed the link, or it has not opened it).
        }
    }
}
