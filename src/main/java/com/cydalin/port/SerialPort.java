package com.cydalin.port;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Serial port on a device node under /dev: a bare number n names ttyS{n}, any other name is taken
 * under /dev as it is (s3c2410_serial0, ttyUSB0, pts/3). open sets the baud rate and raw mode
 * with stty.
 */
public class SerialPort extends FilePort {
    private static String TAG = "SerialPort";
    private final int baudrate;

    public SerialPort(String port, int baud) {
        super(new File("/dev", port.matches("\\d+") ? "ttyS" + port : port));
        this.baudrate = baud;
    }

    @Override
    public int open() {
        try {
            Process stty = new ProcessBuilder("stty", "-F", file.getPath(), String.valueOf(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).start();
            if (stty.waitFor() != 0) {
                Log.e(TAG, "stty failed on " + file);
                return -1;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        return super.open();
    }
}
