package net.galvitec.btcontrol705.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * The RFCOMM link to the device chosen in BtListActivity, whose address is kept in "my_pref".
 */
public class BtConnection {
    /** The serial port profile. */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String PREF_ADDRESS = "address";
    private static final String TAG = "BtConnection";
    private final SharedPreferences pref;
    private volatile BluetoothSocket socket;
    private ReceiveThread receiveThread;

    public BtConnection(Context context) {
        pref = context.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
    }

    /**
     * Connects to the stored device and starts reading. With no stored address, or when the
     * connection fails, it stays disconnected.
     */
    public void connect() {
        String address = pref.getString(PREF_ADDRESS, null);
        if (address == null) {
            return;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothSocket newSocket = null;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
            newSocket.connect();
            receiveThread = new ReceiveThread(newSocket);
            receiveThread.start();
            socket = newSocket;
        } catch (IOException e) {
            Log.d(TAG, "connect failed: " + e.getMessage());
            close(newSocket);
        }
    }

    public boolean isBluetoothConnected() {
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public ReceiveThread getReceiveThread() {
        return receiveThread;
    }

    /**
     * Writes to the link. Nothing is sent while there is none.
     */
    public void sendBytes(byte[] bytes) {
        BluetoothSocket current = socket;
        if (current == null) {
            return;
        }
        try {
            current.getOutputStream().write(bytes);
            current.getOutputStream().flush();
        } catch (IOException e) {
            Log.d(TAG, "send failed: " + e.getMessage());
        }
    }

    /** Closes the link; harmless when there is none. */
    public void disconnect() {
        close(socket);
    }

    private static void close(BluetoothSocket target) {
        if (target == null) {
            return;
        }
        try {
            target.close();
        } catch (IOException e) {
            Log.d(TAG, "close failed: " + e.getMessage());
        }
    }
}
