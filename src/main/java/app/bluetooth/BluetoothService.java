/*
 * Keeps one serial socket to a paired device and reports everything that happens to it as handler
 * messages. connect, start and stop run on the caller's thread and always close the old socket
 * first. connect then hands socket setup and the endless read loop to a new thread. Every close
 * raises the connection counter, and the worker compares the value it captured before it touches
 * shared fields or reports anything, so only the newest connection can change the state.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.util.CommonUtils;

import nl.selraro.android.fingerprintreader.R;

/**
 * Serial link (RFCOMM, serial port profile) to the fingerprint reader. Connecting and reading run
 * on a worker thread; everything is reported to the handler: what 1 a state change in arg1, what 2
 * the bytes read in obj with their count in arg1, what 4 the device name under "device_name" and
 * what 5 a text for the user under "ui_message".
 */
public class BluetoothService {
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public final Context context;
    public final Handler handler;
    /**
     * Guarded by this lock: the worker thread sets it and UI code reads it, which is why getState
     * is synchronized too.
     */
    public int state = STATE_NONE;
    /**
     * Set only by the worker of the current connection and cleared by close; outputStream always
     * belongs to this socket.
     */
    public BluetoothSocket socket;
    public OutputStream outputStream;
    /** Raised on every connect and close, so a worker of an earlier connection stays silent */
    public int connection = 0;

    public BluetoothService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int newState) {
        state = newState;
        // Sends message 1 on every call, even when the state is unchanged; it runs under the lock,
        // so the messages keep the order of the calls.
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /** Drops any connection and waits for the next connect */
    public synchronized void start() {
        close();
        setState(STATE_LISTEN);
    }

    public synchronized void stop() {
        close();
        setState(STATE_NONE);
    }

    public synchronized void connect(final BluetoothDevice device) {
        // close raises the counter before it is captured. Example: connection is 3, close makes it
        // 4 and the worker captures 4; a later stop makes it 5 and that worker falls silent.
        close();
        final int current = connection;
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(device, current);
            }
        }, "BluetoothService").start();
    }

    /** Sends the bytes to the reader; does nothing while not connected */
    public void write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            // Every caller of close sets a new state in the same locked call, and state 3 is set
            // only after outputStream is assigned, so out is not null past this check.
            if (state != STATE_CONNECTED) return;
            out = outputStream;
        }
        // The write runs outside the lock so a blocked write does not hold up close; if close runs
        // meanwhile, the write fails with an IOException that is only logged.
        try {
            out.write(data);
            out.flush();
        } catch (IOException ex) {
            CommonUtils.logError("BluetoothService write failed: " + ex.getLocalizedMessage(), true, true, ex);
        }
    }

    public final void runConnection(BluetoothDevice device, int current) {
        BluetoothSocket newSocket;
        InputStream inputStream;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery slows a connection down
            if (adapter != null) adapter.cancelDiscovery();
            newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Blocks until the link is up or fails; close cannot break this wait because socket is
            // not stored yet, so a stale worker finishes it and then drops the socket below.
            newSocket.connect();
            inputStream = newSocket.getInputStream();
            synchronized (this) {
                // The check and the assignment share one lock with close, so a socket is never
                // stored after a newer close.
                if (current != connection) {
                    newSocket.close();
                    return;
                }
                socket = newSocket;
                outputStream = newSocket.getOutputStream();
            }
        } catch (IOException ex) {
            fail(current, R.string.bluetooth_connection_failed, ex);
            return;
        }

        // The device name message goes out before the connected state message, and the handler
        // receives them in that order.
        sendText(4, "device_name", device.getName());
        synchronized (this) {
            if (current == connection) setState(STATE_CONNECTED);
        }

        byte[] buffer = new byte[1024];
        try {
            while (true) {
                // Closing the socket from close makes this read throw, which ends the loop through
                // fail; fail then stays silent because the counter has moved on.
                int count = inputStream.read(buffer);
                if (count < 0) throw new IOException("end of stream");
                // A copy is sent because buffer is refilled by the next read while the handler may
                // still be using the message on its own thread.
                handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
            }
        } catch (IOException ex) {
            fail(current, R.string.bluetooth_connection_lost, ex);
        }
    }

    /** Reports a failed or lost connection, unless a newer connect or close replaced it */
    public final synchronized void fail(int current, int messageId, IOException ex) {
        if (current != connection) return;
        CommonUtils.logError("BluetoothService: " + ex.getLocalizedMessage(), true, true, ex);
        // close raises the counter, so any later report from this same worker is ignored.
        close();
        sendText(5, "ui_message", context.getString(messageId));
        setState(STATE_LISTEN);
    }

    /** Reports a text to the handler under the given key, as ScanFragment reads it */
    public final void sendText(int what, String key, String text) {
        Message message = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString(key, text);
        message.setData(data);
        message.sendToTarget();
    }

    public final synchronized void close() {
        // Raising the counter first makes a running worker stale even when no socket is stored
        // yet, for example while it is still connecting.
        connection++;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                CommonUtils.logError("BluetoothService close failed: " + ex.getLocalizedMessage(), true, true, ex);
            }
        }
        socket = null;
        outputStream = null;
    }
}
