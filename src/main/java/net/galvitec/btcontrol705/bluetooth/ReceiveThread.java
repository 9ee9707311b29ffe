package net.galvitec.btcontrol705.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the socket and hands each read to the listener as a copy of exactly the bytes read, since
 * the listener parses them later on the UI thread. Reads before a listener is set are dropped. The
 * thread ends when the stream ends or fails.
 */
public class ReceiveThread extends Thread {
    public interface DataListener {
        void onDataReceived(int size, byte[] data);
    }

    private final InputStream inputStream;
    private volatile DataListener dataListener;

    public ReceiveThread(BluetoothSocket socket) throws IOException {
        inputStream = socket.getInputStream();
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            int size;
            while ((size = inputStream.read(buffer)) != -1) {
                DataListener listener = dataListener;
                if (listener != null) {
                    listener.onDataReceived(size, Arrays.copyOf(buffer, size));
                }
            }
        } catch (IOException e) {
            // The link is gone; MainActivity finds out through its probe byte.
        }
    }
}
