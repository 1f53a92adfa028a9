/*
 * Talks to a USB printer through the Android USB host API. The constructors store the settings and
 * a permission broadcast intent. scanDevices walks the attached devices and counts those that
 * match either the configured vendor and product pair or a built-in table. open selects the match
 * at deviceIndex, takes interface 0 and two of its endpoints, opens a connection and claims the
 * interface. write and read then run bulk transfers over that shared connection and those
 * endpoints, so open must succeed first; matching a device also sets the appendZero and
 * sendOneByOne flags that shape how write sends, and setOption can override them.
 */
package com.cydalin.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UsbPrinterPort implements PrinterPort {

    private static String TAG = "USB";
    /**
     * Android USB组件对象
     */
    static UsbManager usbManager = null;
    /**
     * Android USB设备对象
     */
    UsbDevice usbDevice = null;
    /**
     * Android USB Interface
     */
    private UsbInterface usbInterface = null;
    /**
     * Android USB endpoint For Read
     */
    private UsbEndpoint readEndpoint = null;
    /**
     * Android USB endpoint For Write
     */
    private UsbEndpoint writeEndpoint = null;
    /**
     * Android USB设备连接对象
     */
    private UsbDeviceConnection connection = null;
    /**
     * Android(need permission)
     */
    private PendingIntent permissionIntent = null;
    /**
     * USB设备索引
     */
    private int deviceIndex = 0;
    /**
     * 上下文对象,系统服务需要使用
     */
    private Context context = null;
    /**
     * 输出数据流
     */
    private OutputStream outputStream = null;
    /**
     * 输入数据流
     */
    private InputStream inputStream = null;
    /**
     * 设备名列表
     */
    private ArrayList<String> deviceNames = new ArrayList<String>();
    /**
     * 打印时是否需要追加0
     */
    private boolean appendZero = false;
    /**
     * 写超时时间
     */
    private int timeout = 5000;
    /**
     * 设备的ProductId
     */
    private int productId = 0;
    /**
     * 设置的供应商ID
     */
    private int vendorId = 0;

    /**
     * 发送是否分开发送
     */
    private boolean sendOneByOne = false;

    /**
     * When turned on through setOption id 2, write also appends every outgoing byte as a char to a
     * file on external storage before sending, preceded by a zero char when appendZero is set.
     */
    private boolean saveToFile = false;


    /**
     * 构造函数
     */
    public UsbPrinterPort(Context context, int index) {
        // The defaults stay in place: a 5000 ms write timeout and productId and vendorId of 0, so
        // scanning falls back to the built-in device table.
        initialize(context, index);
    }

    public UsbPrinterPort(Context context, int index, int timeout) {
        // Stored before initialize runs, so the timeout that initialize logs is this value.
        this.timeout = timeout;
        initialize(context, index);
    }

    public UsbPrinterPort(Context context, int index, int productId, int vendorId) {
        // A nonzero productId or vendorId makes scanDevices accept only that exact pair and skip
        // the built-in table; open also uses it to swap endpoints by direction.
        this.productId = productId;
        this.vendorId = vendorId;
        initialize(context, index);
    }

    public UsbPrinterPort(Context context, int index, int timeout, int productId, int vendorId) {
        this.timeout = timeout;
        this.productId = productId;
        this.vendorId = vendorId;
        initialize(context, index);
    }

    /**
     * 枚举USB设备,若是第一次使用选择某个USB设备则进行授权操作
     *
     * @param index 设备索引,-1 表示枚举全部设备
     */
    private int scanDevices(int index) {
        // Counts matching devices seen so far; it is both the count returned in listing mode and
        // the position compared with index.
        int i = 0;
        boolean ret = false;
        // Returned when no context is set; open maps the same case to -5 on its own.
        //列出当前系统的USB设备
        if (context == null) return -5;
        try {
            // The manager is kept in a static field, so it is shared by all instances and replaced
            // on each scan.
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        } catch (Exception e) {
            Log.v(TAG, e.getMessage());
            return -1;
        }

        // Selecting a specific device first drops any earlier selection and its connection, so a
        // failed search leaves usbDevice null and open sees no device.
        if (index >= 0 && usbDevice != null) {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
            usbDevice = null;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Collection<UsbDevice> devices = deviceList.values();
        Iterator<UsbDevice> iterator = devices.iterator();
        // Cleared on every scan so that, in listing mode, entry n of deviceNames belongs to the
        // nth match and the list size equals the returned count.
        deviceNames.clear();
        while (iterator.hasNext()) {
            ret = false;
            UsbDevice device = iterator.next();
            String fmtStr = String.format("Device:VID=%d,PID=%d,%d,%s,%d,%d,%d", device.getVendorId(), device.getProductId(),
                    device.getDeviceId(), device.getDeviceName(), device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol());
            Log.v(TAG, fmtStr);

            // Configured IDs take precedence: only an exact vendor and product match counts,
            // appendZero becomes false and sendOneByOne keeps whatever value it had.
            if (productId != 0 || vendorId != 0) {
                if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                    ret = true;
                    appendZero = false;
                }
            } else {
                // Otherwise the fixed table decides. Some entries also check class, subclass and
                // protocol, while others check only the IDs. Because these are else-if branches,
                // the first matching entry wins and sets the flags.
                if (device.getVendorId() == 0x1CBE && device.getProductId() == 0x0003 && device.getDeviceClass() == 0xFF && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x525 && device.getProductId() == 0xa702 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x0583 && device.getProductId() == 0x5740 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x0483 && device.getProductId() == 0x5740 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x0583 && device.getProductId() == 0x5740 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = true;
                } else if (device.getVendorId() == 0x10c4 && device.getProductId() == 0x0 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = true;
                } else if (device.getVendorId() == 0x0471 && device.getProductId() == 0x55 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x28e9 && device.getProductId() == 0x5812 && device.getDeviceClass() == 0 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x1FC9 && device.getProductId() == 0x2055) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x2776 && device.getProductId() == 0x265) {
                    ret = true;
                    appendZero = false;
                } else if (device.getVendorId() == 0x8866 && device.getProductId() == 0x100) {
                    ret = true;
                    appendZero = false;
                    // This is the only table entry that turns on per-byte sending; several later
                    // entries switch it back off.
                    sendOneByOne = true;
                } else if (device.getVendorId() == 0x1FC9 && device.getProductId() == 0x0105) {
                    //1FC9:0105
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x0400 && device.getProductId() == 0xC35A) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x0519 && device.getProductId() == 0x2013 && device.getDeviceClass() == 2 && device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x0FE6 && device.getProductId() == 0x811E && device.getDeviceClass() == 239 &&
                        device.getDeviceSubclass() == 2 && device.getDeviceProtocol() == 1) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x0FE6 && device.getProductId() == 0x811E && device.getDeviceClass() == 0 &&
                        device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x6868 && device.getProductId() == 0x0200 && device.getDeviceClass() == 0 &&
                        device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x0FE6 && device.getProductId() == 0x811E && device.getDeviceClass() == 0 &&
                        device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                } else if (device.getVendorId() == 0x6868 && device.getProductId() == 0x0300 && device.getDeviceClass() == 0 &&
                        device.getDeviceSubclass() == 0 && device.getDeviceProtocol() == 0) {
                    ret = true;
                    appendZero = false;
                    sendOneByOne = false;
                }
            }
            // Only matching devices advance i, so index counts among matches, not among all
            // attached devices. Example: attached A (no match), B (match) and C (match); index 1
            // selects C, while index -1 returns 2 and leaves two entries in deviceNames.
            if (ret) {
                // Returns as soon as the index is reached. requestPermission only starts the
                // request and the answer arrives through the broadcast, so hasPermission may still
                // be false when open checks it.
                if (index == i) {
                    usbDevice = device;
                    //是否有权限
                    if (!usbManager.hasPermission(usbDevice)) {
                        usbManager.requestPermission(usbDevice, permissionIntent);
                        Log.v(TAG, "requestPermission");
                    }
                    return i;
                }
                if (index == -1) {
                    if (!usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, permissionIntent);
                    }
                    // Hex product then vendor, e.g. product 0x5740 and vendor 0x483 give
                    // "5740-483".
                    deviceNames.add(String.format("%x-%x", device.getProductId(), device.getVendorId()));
                }
                i++;
            }
        }
        // Also reached when the index was not found, in which case the count of matches is
        // returned. open rejects it unless it equals deviceIndex with a device selected, which
        // covers a count that happens to equal the index.
        return i;
    }

    private void initialize(Context context, int index) {
        // A null context is only logged; the object is still built, scanDevices then returns -5
        // and open returns -5 on its own check.
        if (context == null) {
            //初始化没有进行
            Log.e(TAG, "context is null");
        }
        this.context = context;
        this.deviceIndex = index;
        // The permission intent exists only with a context; permission requests made during scans
        // report the user's answer through this broadcast.
        if (context != null)
            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.google.android.DemoKit.action.USB_PERMISSION"), 0);
        Log.v(TAG, String.format("Timeout:%d", this.timeout));
    }

    /**
     * 在线程池中运行 ProbeTask,最多等待 11 秒,结果为 1 时返回 true
     */
    boolean probeDevice() {
        // Stays 0 when the task fails, times out or is interrupted, so any of those makes the
        // result false.
        int ret = 0;
        ExecutorService exec = Executors.newFixedThreadPool(2);
        Future<Integer> future = exec.submit(new ProbeTask(usbDevice));
        try {
            // Waits at most 11000 ms for the task run on the currently selected usbDevice.
            ret = future.get(11000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Cancelling with interrupt asks a task still running after the wait to stop. shutdown
        // then lets the pool's threads end once work is done.
        future.cancel(true);
        exec.shutdown();
        return ret == 1;
    }

    /**
     * Returns the number of bytes the device accepted: 0 when no device is selected, and -1 when
     * open did not set up the interface, the write endpoint or the connection.
     */
    @Override
    public int write(byte[] buffer) {
        int ret = 0;
        if (this.usbDevice == null) {
            return ret;
        }
        if (this.usbInterface == null) {
            Log.e(TAG, "intf is null");
            return -1;
        }
        if (this.writeEndpoint == null) {
            Log.e(TAG, "endpoint is null");
            return -1;
        }

        if (this.connection == null) {
            Log.e(TAG, "connection is null");
            return -1;
        } else {

            if (saveToFile) {
                File f = new File("/sdcard/save123.txt");
                if (!f.exists()) {
                    try {
                        f.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FileWriter fw;
                try {
                    int len = buffer.length;
                    fw = new FileWriter("/sdcard/save123.txt", true);
                    if (appendZero) {
                        fw.append((char) 0);
                    }
                    for (int i = 0; i < len; i++) {
                        // Each byte is cast to char, so negative bytes become chars near the top
                        // of the char range before the writer encodes them.
                        fw.append((char) buffer[i]);
                    }
                    fw.flush();
                    fw.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The extra zero byte goes out before the payload, and its transfer result is not
            // counted in the return value.
            if (appendZero) {
                byte[] temp = new byte[]{0};
                connection.bulkTransfer(writeEndpoint, temp, 1, timeout);
            }

            // Positive results are summed and a negative one ends the loop. A zero result is
            // skipped without stopping, so the total can fall short of buffer.length.
            if (sendOneByOne) {
                for (int i = 0; i < buffer.length; i++) {
                    byte[] data = {buffer[i]};
                    int temp = connection.bulkTransfer(writeEndpoint, data, 1, timeout);
                    if (temp > 0) {
                        ret += temp;
                    }
                    if (temp < 0) {
                        break;
                    }
                }
                return ret;
            }

            // Data goes out in chunks of at most 16384 bytes. For example, 40000 bytes are sent as
            // 16384, 16384 and 7232 when the device takes each chunk whole.
            byte[] usbBuffer = new byte[16 * 1024];
            int offset = 0;
            int bufferLen = buffer.length;
            int len = 0;


            while (bufferLen > 0) {
                if (bufferLen > 16 * 1024) {
                    len = 16 * 1024;
                } else {
                    len = bufferLen;
                }

                System.arraycopy(buffer, offset, usbBuffer, 0, len);
                ret = connection.bulkTransfer(writeEndpoint, usbBuffer, len, timeout);
                // A zero or negative result ends the loop; the bytes sent before it are still
                // reported.
                if (ret <= 0) {
                    break;
                }
                // Advancing by ret rather than len means that when the device takes only part of a
                // chunk, the next copy starts at the first unsent byte.
                offset += ret;
                bufferLen = bufferLen - ret;
            }
            // Returns the offset rather than the last transfer code, so a failure on the first
            // chunk yields 0, not a negative value.
            ret = offset;
        }
        return ret;

    }

    /**
     * Fills out with up to maxLen bytes, clamped to out.length, and returns how many arrived; it
     * returns 0 with no device and -1 when the interface, read endpoint or connection is missing.
     */
    @Override
    public int read(byte[] out, int maxLen, int timeout) {
        int len = maxLen;
        if (out.length < maxLen) {
            Log.e(TAG, String.format("the Read buffer is Out of Bound[%d < %d]", out.length, maxLen));
            len = out.length;
        }
        int ret = 0;
        int offset = 0;
        byte[] buffer = null;

        if (this.usbDevice == null) {
            return ret;
        }

        if (this.usbInterface == null) {
            Log.e(TAG, "Read,intf is null");
            return -1;
        }

        if (this.readEndpoint == null) {
            Log.e(TAG, "Read,endpoint is null");
            return -1;
        }
        if (this.connection == null) {
            Log.e(TAG, "connection is null");
            return -1;
        }

        long startT = System.currentTimeMillis();
        long endT = System.currentTimeMillis();
        int toRead = 0;
        // 上次读到数据时,超时后仍继续读取
        boolean gotData = false;

        buffer = new byte[len];
        // Polling continues while time remains or while the last poll got data, so a steady stream
        // can run past timeout until len bytes arrive. With timeout 0, only one poll runs unless
        // data keeps coming.
        while (offset < len && (endT - startT <= timeout || gotData)) {
            toRead = len - offset;

            // Each poll waits at most 50 ms. A scratch buffer read from index 0 keeps each
            // transfer within toRead bytes, and the data is then copied to out at offset.
            ret = connection.bulkTransfer(readEndpoint, buffer, toRead, 50);
            if (ret > 0) {

                for (int i = 0; i < ret; i++) {
                    out[offset + i] = buffer[i];
                }
                offset += ret;
                gotData = true;
            } else {
                gotData = false;
            }
            endT = System.currentTimeMillis();
            try {
                // The 20 ms pause between polls also counts toward the timeout on the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ret = offset;
        return ret;
    }

    /**
     * Ids 0, 1 and 2 set sendOneByOne, appendZero and saveToFile. Boolean.valueOf gives true only
     * for "true" in any case, and other ids are ignored. A later scan, in open or listDevices,
     * reassigns appendZero on a match and may reassign sendOneByOne, overwriting what was set
     * here.
     */
    @Override
    public void setOption(int id, String val) {
        switch (id) {
            case 0:
                sendOneByOne = Boolean.valueOf(val);
                Log.i(TAG, String.format("SendOneByone:%s", val));
                break;
            case 1:
                appendZero = Boolean.valueOf(val);
                Log.i(TAG, String.format("AutoAddZeroToUSB:%s", val));
                break;
            case 2:
                saveToFile = Boolean.valueOf(val);
                Log.i(TAG, String.format("SaveToFile:%s", val));
                break;
        }
    }


    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Returns null when scanDevices reports no match or a negative code. The listing scan also
     * requests permission for each unapproved match. With fmtName a name reads like
     * "[5740-483]USB0", otherwise "USB0".
     */
    @Override
    public String[] listDevices(boolean fmtName) {
        String[] ret = null;
        int n = scanDevices(-1);
        if (n > 0) {
            ret = new String[n];
            for (int i = 0; i < n; i++) {
                if (fmtName)
                    ret[i] = String.format("[%s]USB%d", deviceNames.get(i), i);
                else
                    ret[i] = String.format("USB%d", i);
            }
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * Result codes: -5 without a context, -1 when no device matches at deviceIndex or setup fails,
     * -4 without permission, 0 once the interface is claimed.
     */
    @Override
    public int open() {
        int ret = -4;
        if (context != null) {
            int iret = scanDevices(deviceIndex);
            if (iret == deviceIndex && usbDevice != null) {
                // Without permission the probe runs, but either branch still returns -4 while
                // permission is missing. open has to be called again after the user grants it.
                if (!usbManager.hasPermission(usbDevice) && !probeDevice()) {

                    return ret;
                } else if (!usbManager.hasPermission(usbDevice)) {

                    return ret;
                } else {
                    // Only interface 0 is used, and its endpoints are taken by index.
                    usbInterface = usbDevice.getInterface(0);

                    if (usbInterface == null) {
                        Log.e(TAG, "intf is null");
                        ret = -1;
                    } else {
                        // For this vendor and product pair, endpoint 0 is first taken as write.
                        // The pair is swapped when endpoint 1 turns out to point OUT, that is,
                        // host to device.
                        if ((usbDevice.getProductId() == 0x811E) && (usbDevice.getVendorId() == 0x0FE6)) {
                            // 该设备的端点顺序可能相反,按方向调整
                            writeEndpoint = usbInterface.getEndpoint(0);
                            if (writeEndpoint == null) {
                                Log.e(TAG, "endpoint1 is null");
                                return -1;
                            } else {
                                readEndpoint = usbInterface.getEndpoint(1);
                                if (readEndpoint == null) {
                                    Log.e(TAG, "endpoint0 is null");
                                    return -1;
                                } else {
                                    if (readEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        readEndpoint = usbInterface.getEndpoint(0);
                                        writeEndpoint = usbInterface.getEndpoint(1);
                                    }
                                }
                            }
                        } else {
                            // Default layout: endpoint 1 writes and endpoint 0 reads, with no
                            // direction check.
                            writeEndpoint = usbInterface.getEndpoint(1);
                            if (writeEndpoint == null) {
                                Log.e(TAG, "endpoint1 is null");
                                return -1;
                            } else {
                                readEndpoint = usbInterface.getEndpoint(0);
                                if (readEndpoint == null) {
                                    Log.e(TAG, "endpoint0 is null");
                                    return -1;
                                }
                            }
                        }
                        // With configured IDs, the endpoints are swapped when the chosen read
                        // endpoint points OUT.
                        if (productId != 0 || vendorId != 0) {
                            if (readEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                readEndpoint = usbInterface.getEndpoint(1);
                                writeEndpoint = usbInterface.getEndpoint(0);
                            }
                        }
                        connection = usbManager.openDevice(usbDevice);
                        if (connection == null) {
                            Log.e(TAG, "connection is null");
                            ret = -1;
                        } else if (!connection.claimInterface(usbInterface, true)) {
                            Log.e(TAG, "claimInterface failed");
                            // On a failed claim the connection is closed and cleared, so write and
                            // read see no connection and return -1.
                            connection.close();
                            connection = null;
                            ret = -1;
                        } else {
                            ret = 0;
                        }
                    }
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -5;
        }
        return ret;


    }

    /**
     * Releases the interface and closes the connection. Clearing usbDevice makes write and read
     * return 0 afterwards, and open must run again to rescan.
     */
    @Override
    public void close() {
        if (connection != null) {

            connection.releaseInterface(usbInterface);
            connection.close();
            usbDevice = null;
        }

    }

    /**
     * Returns 0 without querying the device.
     */
    @Override
    public int getStatus() {

        return 0;
    }

    @Override
    public int isDevicePresent() {
        // Returns 0 when present and -1 otherwise. The rescan also rebuilds deviceNames and
        // requests permission for any match that lacks it.
        int ret = -1;
        // A rescan in listing mode counts matches. The device counts as present when a device is
        // selected and the count is above the configured index, so that index still matches.
        if (usbDevice != null && scanDevices(-1) > this.deviceIndex) {
            ret = 0;
        }
        return ret;
    }

}
