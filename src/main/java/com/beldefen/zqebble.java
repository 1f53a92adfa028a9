/*
 * Gives a Bluetooth LE weighing device a small command API. The constructor checks for BLE support
 * and asks the user to turn Bluetooth on. EB_Connect pairs the device if needed and opens a GATT
 * connection. The EB_ command methods write byte commands to one characteristic through
 * sendCommand. Readings come back asynchronously through GattCallback, which parses notifications
 * and calls the WeightCallBack passed to the constructor. GattCallback also sets the static
 * connectionState, which EB_Connect reads, and clears the gatt, device, adapter and manager fields
 * on disconnect.
 */
package com.beldefen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class zqebble {
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Written from GattCallback callbacks and read by EB_Connect on the caller's thread. volatile
     * makes each write visible across threads. Because the field is static, every zqebble instance
     * shares it.
     */
    static volatile int connectionState = 0;
    private static byte[] buffer = null;
    /**
     * Static, so each new instance's constructor replaces it. EB_Connect returns -1 while it is
     * null.
     */
    private static BluetoothAdapter defaultAdapter = null;
    String tag = "";
    private String version = "1.3";
    private String deviceAddress = "";
    private Context context = null;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothDevice device = null;
    BluetoothGatt gatt = null;
    /**
     * Created once per instance and passed to every connectGatt call, so the callbacks always
     * update this object.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);
    WeightCallBack callback = null;

    public zqebble(Context context, WeightCallBack callback) {
        this.callback = callback;
        // On a device without BLE the constructor returns before storing the context, so this
        // instance has no context for EB_Connect.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE not supported.", Toast.LENGTH_SHORT).show();
            Log.e(this.tag, "BLE not supported.");
            return;
        }
        this.context = context;
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null && !defaultAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (this.context != null) {
                this.context.startActivity(intent);
                // Waits up to 5000 ms for the adapter to turn on by repeatedly reading the clock.
                // This blocks the calling thread, and the constructor returns after the timeout
                // even if Bluetooth is still off.
                long beginTime = System.currentTimeMillis();
                long currTime = System.currentTimeMillis();
                while (currTime - beginTime < 5000 && !defaultAdapter.isEnabled()) {
                    currTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Writes the bytes without asking for a response. Returns -1 when gatt, the service or the
     * characteristic is missing, and 0 otherwise. A 0 means only that writeCharacteristic was
     * called, and a failed write shows up later in onCharacteristicWrite.
     */
    private int sendCommand(byte[] command) {
        int nRet = -1;
        if (this.gatt != null) {
            BluetoothGattService gattService = this.gatt.getService(UUID.fromString(""));
            if (gattService == null) {
                Log.e(this.tag, "service is not found");
            } else {
                BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(""));
                if (gattCharacteristic == null) {
                    Log.e(this.tag, "BluetoothGattCharacteristic not found.");
                } else {
                    gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    gattCharacteristic.setValue(command);
                    this.gatt.writeCharacteristic(gattCharacteristic);
                    nRet = 0;
                }
            }
        } else {
            Log.e(this.tag, "BluetoothGatt is null");
        }
        return nRet;
    }

    public String SDK_Version() {
        return this.version;
    }

    public int EB_SetZero() {
        return sendCommand(new byte[0]);
    }

    /**
     * Builds the frame 27,2,1 followed by weight times 1000 as a 4-byte big-endian int. For
     * example, 1.5 becomes 1500 = 0x000005DC, which gives the bytes 0,0,5,-36. The cast truncates,
     * so 1.2345 gives 1234.
     */
    public int EB_SetTare(double weight) {
        byte[] tare = new byte[7];
        tare[0] = 27;
        tare[1] = 2;
        tare[2] = 1;
        int nWeight = (int) (1000.0d * weight);
        tare[3] = (byte) (nWeight >> 24);
        tare[4] = (byte) (nWeight >> 16);
        tare[5] = (byte) (nWeight >> 8);
        tare[6] = (byte) nWeight;
        return sendCommand(tare);
    }

    public int EB_ClearTare() {
        // Sends 27,2,0, which is EB_SetTare's prefix with the third byte left at zero.
        byte[] tare = new byte[3];
        tare[0] = 27;
        tare[1] = 2;
        return sendCommand(tare);
    }

    public int EB_SetNetWeight() {
        return sendCommand(new byte[0]);
    }

    public int EB_SetStable(boolean enable) {
        // Builds the four-byte command 27,0,7,flag, where flag is 1 to enable and 0 to disable.
        // EB_SetAnimal uses the same layout with 5 as the third byte.
        byte[] sendstbenable = new byte[4];
        sendstbenable[0] = 27;
        sendstbenable[2] = 7;
        if (enable) {
            sendstbenable[3] = 1;
        }
        return sendCommand(sendstbenable);
    }

    public int EB_SetAnimal(boolean enable) {
        byte[] data = new byte[4];
        data[0] = 27;
        data[2] = 5;
        if (enable) {
            data[3] = 1;
        }
        return sendCommand(data);
    }

    /**
     * Only asks for the disconnect, and the cleanup runs when GattCallback sees
     * STATE_DISCONNECTED. Always returns 0.
     */
    public int EB_Disconnect() {
        if (this.gatt != null) {
            this.gatt.disconnect();
        }
        return 0;
    }

    /**
     * Returns 0 when connected, -1 for adapter, context, manager or timeout failures, -4 when
     * pairing throws, and -5 for an empty address, an unknown device, a refused pairing or a
     * failed connect().
     */
    public int EB_Connect(String strAddress) {
        if (defaultAdapter == null) {
            Log.e(this.tag, "BluetoothAdapter is null");
            return -1;
        }
        if (!defaultAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (this.context == null) {
                Log.e(this.tag, "context is null");
                return -1;
            }
            this.context.startActivity(intent);
            long beginTime = System.currentTimeMillis();
            long currTime = System.currentTimeMillis();
            while (currTime - beginTime < 5000 && !defaultAdapter.isEnabled()) {
                currTime = System.currentTimeMillis();
            }
            if (!defaultAdapter.isEnabled()) {
                Log.e(this.tag, "BluetoothAdapter is disable");
                return -1;
            }
        }
        if (strAddress.equals("")) {
            Log.e(this.tag, "Address is null");
            return -5;
        }
        this.deviceAddress = strAddress;
        // Reuses a manager kept from an earlier call, and GattCallback clears it on disconnect.
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (this.bluetoothManager == null) {
            Log.e(this.tag, "Unable to initialize BluetoothManager.");
            return -1;
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.e(this.tag, "Unable to obtain a BluetoothAdapter.");
            return -1;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning null.
        this.device = this.bluetoothAdapter.getRemoteDevice(this.deviceAddress);
        if (this.device == null) {
            Log.w(this.tag, "Device not found.  Unable to connect.");
            return -5;
        }
        // Closes any earlier gatt so the field only ever refers to the newest connection.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        // An unbonded device gets a fixed six-byte PIN and automatic confirmation, then connects
        // with autoConnect true. A bonded device connects directly with autoConnect false. Any
        // exception during pairing, such as a SecurityException from setPairingConfirmation,
        // returns -4.
        if (this.device.getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                byte[] mPin = {48, 48, 48, 48, 48, 48};
                boolean isPinSet = this.device.setPin(mPin);
                boolean isBond = this.device.createBond();
                boolean isPaired = this.device.setPairingConfirmation(true);
                Log.v(this.tag, "Auto pair:SetPin:" + isPinSet + ",CreateBond:" + isBond + ",Pair:" + isPaired);
                if (!isPaired) {
                    return -5;
                }
                this.gatt = this.device.connectGatt(this.context, true, this.gattCallback);
            } catch (Exception e) {
                e.printStackTrace();
                return -4;
            }
        } else {
            this.gatt = this.device.connectGatt(this.context, false, this.gattCallback);
        }
        // connectGatt has already started connecting. A false result from this call closes the
        // gatt and returns -5.
        if (!this.gatt.connect()) {
            Log.e(this.tag, String.format("connect to %s failed", this.deviceAddress));
            this.gatt.close();
            this.gatt = null;
            return -5;
        }
        // Waits up to 2000 ms for ConnectTask, then cancels it and shuts down the pool. Errors and
        // timeouts are only printed, and the result depends only on connectionState afterwards.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<Integer> future = pool.submit(new ConnectTask(this));
        try {
            future.get(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        future.cancel(true);
        pool.shutdown();
        if (connectionState == 1) {
            return 0;
        }
        Log.e(this.tag, "The Bluetooth Adapter is abnormal,Please restart the android device");
        // On failure the new gatt is closed so the next EB_Connect starts fresh. The device,
        // adapter and manager fields stay set.
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        return -1;
    }

    public int EB_GetWeight() {
        return sendCommand(new byte[0]);
    }
}
