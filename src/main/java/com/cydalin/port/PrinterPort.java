package com.cydalin.port;

/**
 * A port that print and display data goes through: USB, serial or a file.
 */
public interface PrinterPort {

    /**
     * Opens the port.
     *
     * @return 0 when it opened, a negative code otherwise
     */
    int open();

    void close();

    /**
     * @return the bytes written, or a negative code
     */
    int write(byte[] buffer);

    /**
     * Reads up to maxLen bytes into out, waiting up to timeout milliseconds for them.
     *
     * @return the bytes read
     */
    int read(byte[] out, int maxLen, int timeout);

    void setOption(int id, String val);

    boolean isSupported();

    String[] listDevices(boolean fmtName);

    int getStatus();

    /**
     * @return 0 while the device is there, -1 otherwise
     */
    int isDevicePresent();
}
