package com.cydalin.port;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Port on a file: what is sent is appended to CydaLin.dat in the given folder, and reads take
 * the file's bytes from the start on.
 */
public class FilePort implements PrinterPort {
    private static String TAG = "FilePort";
    final File file;
    private volatile FileInputStream inputStream = null;
    private volatile FileOutputStream outputStream = null;

    public FilePort(String folder) {
        this(new File(folder, "CydaLin.dat"));
    }

    FilePort(File file) {
        this.file = file;
    }

    @Override
    public int open() {
        try {
            outputStream = new FileOutputStream(file, true);
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            Log.e(TAG, "open " + file + ": " + e.getMessage());
            close();
            return -1;
        }
        return 0;
    }

    @Override
    public void close() {
        try {
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        outputStream = null;
        inputStream = null;
    }

    @Override
    public int write(byte[] buffer) {
        FileOutputStream output = outputStream;
        if (output == null) return -1;
        try {
            output.write(buffer);
            output.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return -1;
        }
        return buffer.length;
    }

    /**
     * Polls for data until maxLen bytes are read or timeout ms have passed; as long as the last
     * poll brought bytes it goes on past the timeout, as UsbPrinterPort.read does. The app closes
     * the port on its UI thread while its reading thread may be in here, hence the local copy.
     */
    @Override
    public int read(byte[] out, int maxLen, int timeout) {
        FileInputStream input = inputStream;
        if (input == null) return -1;
        int len = Math.min(maxLen, out.length);
        int offset = 0;
        boolean can = false;
        long startT = System.currentTimeMillis();
        try {
            while (offset < len && (System.currentTimeMillis() - startT <= timeout || can)) {
                int n = Math.min(input.available(), len - offset);
                can = n > 0 && (n = input.read(out, offset, n)) > 0;
                if (can) offset += n;
                Thread.sleep(20);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return offset;
    }

    @Override
    public void setOption(int id, String val) {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String[] listDevices(boolean fmtName) {
        return new String[]{file.getPath()};
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int isDevicePresent() {
        return file.exists() ? 0 : -1;
    }
}
