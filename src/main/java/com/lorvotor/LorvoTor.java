/*
 * Drives a display device over either a serial port or a file, chosen from the name given to
 * DSP_Connect, and sends it raw command bytes and encoded text. connectPort stores a single
 * PrinterPort that every send and read goes through. These calls return -1 until a port has been
 * created.
 */
package com.lorvotor;

import android.util.Log;

import com.cydalin.common.BitmapPrintUtil;
import com.cydalin.common.TextEncoder;
import com.cydalin.port.FilePort;
import com.cydalin.port.SerialPort;
import com.cydalin.port.PrinterPort;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class LorvoTor {
    private PrinterPort port = null;

    public static String SDK_GetVersion() {
        return "1.0";
    }

    /**
     * Always returns 0, and the port field stays set after close.
     */
    private int disconnectPort() {
        if (port != null) {
            port.close();
        }
        return 0;
    }

    /**
     * Upper-cases and trims the name, then builds either a SerialPort from a DEVICE:BAUD name or a
     * FilePort on a directory. Returns the port's open() result, or -5 for a bad parameter.
     */
    private int connectPort(String portName) {
        int ret = -5;
        portName = portName.toUpperCase().trim();
        Log.i("LorvoTor", "Connect:" + portName);
        if (Pattern.compile("").matcher(portName).matches()) {
            Log.i("LorvoTor", "connect Serial Port");
            // The colon must follow at least one character, so ':9600' is rejected. A non-numeric
            // baud makes parseInt throw NumberFormatException out of DSP_Connect.
            int pos = portName.indexOf(':');
            if (pos <= 0) {
                Log.e("LorvoTor", "Param Error");
                return ret;
            }
            String strPort = portName.substring(0, pos);
            strPort = strPort.replace("", "");
            // For example, 'TTYS1:9600' gives the port '1' and a baud rate of 9600.
            strPort = strPort.replace("TTYS", "");
            strPort = strPort.replace("", "");
            // Puts this device name back in lower case after the upper-casing above.
            strPort = strPort.replace("S3C2410_SERIAL", "s3c2410_serial");
            strPort = strPort.replace("", "");
            String strParam = portName.substring(pos + 1);
            int nBaudRate = Integer.parseInt(strParam);
            port = new SerialPort(strPort, nBaudRate);
        } else {
            // Directory paths are lower-cased, so a directory with upper-case letters in its name
            // cannot be reached.
            portName = portName.toLowerCase();
            Log.i("LorvoTor", String.format("Write to file:%s%sCydaLin.dat", portName, File.separator));
            File file = new File(portName, "CydaLin.dat");
            if (!file.exists()) {
                // canWrite() is false for a file that does not exist, so a root chmod of the
                // directory runs whenever the file is missing. shellQuote keeps the path as a
                // single shell argument.
                if (!file.canWrite()) {
                    BitmapPrintUtil.runRootCommand("chmod 777 " + shellQuote(portName) + "\nexit\n");
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("LorvoTor", "Param Error");
                    return ret;
                }
            }
            port = new FilePort(portName);
        }
        return port.open();
    }

    /**
     * Wraps the argument in single quotes and replaces each embedded quote with '\'', so a'b
     * becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private int sendBytes(byte[] buffer) {
        return sendBytesWithLength(buffer, buffer.length);
    }

    /**
     * A dwLen of 0, or one larger than the buffer, sends the whole buffer, and a smaller dwLen
     * sends only the first dwLen bytes. Returns -2 when the port writes a different count than
     * requested.
     */
    private int sendBytesWithLength(byte[] buffer, int dwLen) {
        if (port == null) {
            Log.e("LorvoTor", "port is null");
            return -1;
        }
        if (dwLen == 0) {
            dwLen = buffer.length;
        }
        if (buffer.length > dwLen) {
            byte[] data = new byte[dwLen];
            System.arraycopy(buffer, 0, data, 0, data.length);
            buffer = data;
        }
        return port.write(buffer) != buffer.length ? -2 : 0;
    }

    /**
     * Reads into a temporary array and copies only the ret bytes received into buffer at dwOffset,
     * so buffer needs room for them. A zero or negative ret copies nothing and is returned
     * unchanged.
     */
    private int readBytes(byte[] buffer, int dwOffset, int dwLen) {
        if (port == null) {
            Log.e("LorvoTor", "port is null");
            return -1;
        }
        byte[] data = new byte[dwLen];
        int ret = port.read(data, dwLen, 1000);
        if (ret > 0) {
            System.arraycopy(data, 0, buffer, dwOffset, ret);
        }
        return ret;
    }

    private int setCharacterSet(String strCharSet) {
        // Sets the charset through the static TextEncoder without using the port. Works before
        // DSP_Connect and always returns 0.
        TextEncoder.setCharset(strCharSet);
        return 0;
    }

    public int DSP_Clear() {
        return sendBytes(new byte[]{12});
    }

    public int DSP_Connect(String type) {
        return connectPort(type);
    }

    public int DSP_Disconnect() {
        return disconnectPort();
    }

    public int DSP_DisplayString(String text) {
        return sendBytes(TextEncoder.encode(text));
    }

    public int DSP_LED_SetStatus(int mode) {
        // Sends 27,115 followed by mode cast to a byte, so only the low 8 bits of mode are sent.
        return sendBytes(new byte[]{27, 115, (byte) mode});
    }

    public int DSP_ReadData(byte[] buffer, int dwOffset, int dwLen) {
        return readBytes(buffer, dwOffset, dwLen);
    }

    public int DSP_SendData(byte[] buffer, int dwLen) {
        return sendBytesWithLength(buffer, dwLen);
    }

    public int DSP_SetCharacterSet(String strCharSet) {
        return setCharacterSet(strCharSet);
    }
}
