/*
 * STAND-IN for the Bluetooth fingerprint reader, a device that can't be had here. It is the peer
 * on Robolectric's shadow Bluetooth socket: it reads the app's 9-byte requests ('F','T', 0, 0,
 * command, length low, length high, checksum low, checksum high; the checksum is the sum of the
 * first 7 bytes) and, for command 0x30, answers with the image it was given as 256 x 360 pixels
 * of 4 bits (0 black to 15 white, two pixels a byte, the first in the high nibble), 46080 bytes,
 * in chunks. A request with a bad header or checksum gets no answer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class FingerprintReader implements Runnable {
    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;

    public final BluetoothSocket socket;
    public final File image;

    public FingerprintReader(BluetoothSocket socket, File image) {
        this.socket = socket;
        this.image = image;
    }

    /** Starts the reader on its own thread, which stays alive to answer further requests */
    public static Thread attach(BluetoothSocket socket, File image) {
        Thread thread = new Thread(new FingerprintReader(socket, image), "FingerprintReader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Override
    public void run() {
        try {
            DataInputStream requests = new DataInputStream(shadowOf(socket).getOutputStreamSink());
            OutputStream answers = shadowOf(socket).getInputStreamFeeder();
            byte[] request = new byte[9];
            while (true) {
                requests.readFully(request);
                int length = (request[5] & 0xFF) | ((request[6] & 0xFF) << 8);
                requests.skipBytes(length);
                int sum = 0;
                for (int i = 0; i < 7; i++) sum += request[i] & 0xFF;
                boolean valid = request[0] == 'F' && request[1] == 'T'
                        && (request[7] & 0xFF) == (sum & 0xFF) && (request[8] & 0xFF) == ((sum >> 8) & 0xFF);
                if (valid && request[4] == 0x30) {
                    byte[] pixels = scan(image);
                    for (int at = 0; at < pixels.length; at += 1000) {
                        answers.write(pixels, at, Math.min(1000, pixels.length - at));
                        answers.flush();
                    }
                }
            }
        } catch (IOException closed) {
            // The app closed the link
        }
    }

    /** The image, scaled to the reader's size, as 4-bit grey levels */
    public static byte[] scan(File file) throws IOException {
        BufferedImage picture = ImageIO.read(file);
        byte[] pixels = new byte[WIDTH * HEIGHT / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int rgb = picture.getRGB(x * picture.getWidth() / WIDTH, y * picture.getHeight() / HEIGHT);
                int grey = (((rgb >> 16) & 0xFF) * 30 + ((rgb >> 8) & 0xFF) * 59 + (rgb & 0xFF) * 11) / 100;
                int index = (y * WIDTH + x) / 2;
                pixels[index] |= (byte) (x % 2 == 0 ? (grey >> 4) << 4 : grey >> 4);
            }
        }
        return pixels;
    }
}
