package com.beldefen;

import android.content.Context;
import android.util.Log;

import com.cydalin.port.PrinterPort;
import com.cydalin.port.SerialPort;

import java.io.UnsupportedEncodingException;

/**
 * Serial scale SDK: talks to the scale over a SerialPort. Commands by protocol, indexed by the
 * type the caller passes (0 TCS, 1 ACS, 2 SMART); the README has the whole table.
 */
public class beldefen {
    private static String TAG = "beldefen";
    private static final byte[][] ZERO = {{'Z'}, {(byte) 0x85, 0x10}, {0x1B, 0x01, 0x02}};
    private static final byte[][] TARE = {{'T'}, {(byte) 0x85, 0x11}, {0x1B, 0x02, 0x02}};

    private volatile PrinterPort port = null;

    public static String SDK_Version() {
        return "1.0";
    }

    /**
     * @param portName "port:baud", for example "ttyS4:9600"
     * @return 0 when the port opened
     */
    public int EB_Connect(String portName, Context context) {
        int pos = portName.indexOf(':');
        if (pos <= 0) {
            Log.e(TAG, "Param Error");
            return -5;
        }
        PrinterPort serial = new SerialPort(portName.substring(0, pos), Integer.parseInt(portName.substring(pos + 1)));
        int ret = serial.open();
        if (ret == 0) {
            port = serial;
        }
        return ret;
    }

    public int EB_Disconnect() {
        if (port != null) {
            port.close();
            port = null;
        }
        return 0;
    }

    public int EB_SendData(byte[] buffer, int len) {
        PrinterPort port = this.port;
        if (port == null) {
            Log.e(TAG, "port is null");
            return -1;
        }
        byte[] data = new byte[len];
        System.arraycopy(buffer, 0, data, 0, len);
        return port.write(data) != len ? -2 : 0;
    }

    public int EB_SendString(String text) {
        try {
            byte[] bytes = text.getBytes("gb2312");
            return EB_SendData(bytes, bytes.length);
        } catch (UnsupportedEncodingException e) {
            return -3;
        }
    }

    /**
     * @return the bytes read, at most length, within timeout ms
     */
    public int EB_ReadData(byte[] buffer, int length, int timeout) {
        PrinterPort port = this.port;
        if (port == null) {
            Log.e(TAG, "port is null");
            return -1;
        }
        return port.read(buffer, length, timeout);
    }

    public int EB_SetZero(int type) {
        return EB_SendData(ZERO[type], ZERO[type].length);
    }

    public int EB_SetNetWeight(int type) {
        return EB_SendData(TARE[type], TARE[type].length);
    }

    /**
     * TCS: the company name as 'C', the text and CR LF.
     */
    public int EB_SetCorp(String text) {
        return EB_SendString("C" + text + "\r\n");
    }

    /**
     * SMART: ESC 0 2 and the baud rate in four bytes, high byte first.
     */
    public int EB_SetBaudrate(int baud) {
        byte[] cmd = {0x1B, 0x00, 0x02, (byte) (baud >> 24), (byte) (baud >> 16), (byte) (baud >> 8), (byte) baud};
        return EB_SendData(cmd, cmd.length);
    }
}
