/*
 * Handles the Bluetooth LE callbacks for one zqebble instance, covering connection, notification
 * setup and weight reporting. On connect it starts service discovery and sets the shared static
 * zqebble.connectionState to 1. On disconnect it closes and clears the owner's gatt, device,
 * adapter and manager, and sets the state back to 0. After discovery it turns on notifications for
 * one characteristic by writing that characteristic's first descriptor. Each later notification on
 * the matching characteristic is parsed into net weight, gross weight and a status code, which go
 * to the owner's WeightCallBack. The owner's gatt field is read and replaced both here and in
 * zqebble, so the two classes share it.
 */
package com.beldefen;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Keeps a back-reference to its owner so that callbacks can update the owner's connection fields.
 * zqebble creates one instance in a field initializer.
 */
class GattCallback extends BluetoothGattCallback {
    final zqebble owner;

    GattCallback(zqebble owner) {
        this.owner = owner;
    }

    /**
     * Only the connected and disconnected states are handled, and every other state changes
     * nothing. The status argument is not read, so a disconnect reported with an error status
     * still runs the full cleanup.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // discoverServices() runs inside the log message, so discovery starts as a side effect
            // of building this text. Its boolean result is only logged, and removing the log line
            // would stop discovery.
            Log.i(this.owner.tag, "Connected to GATT server.Attempting to start service discovery:" + this.owner.gatt.discoverServices());
            // EB_Connect reads this value after its wait and returns 0 only when it is 1.
            zqebble.connectionState = 1;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(this.owner.tag, "Disconnected from GATT server.");
            // Once the gatt is closed and cleared, sendCommand returns -1 until EB_Connect creates
            // a new one.
            if (this.owner.gatt != null) {
                this.owner.gatt.close();
                this.owner.gatt = null;
            }
            if (this.owner.device != null) {
                this.owner.device = null;
            }
            if (this.owner.bluetoothAdapter != null) {
                this.owner.bluetoothAdapter = null;
            }
            if (this.owner.bluetoothManager != null) {
                this.owner.bluetoothManager = null;
            }
            zqebble.connectionState = 0;
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v(this.owner.tag, "====onServicesDiscovered success====");
            BluetoothGattService gattService = null;
            if (this.owner.gatt != null) {
                // A disconnect callback may already have cleared gatt, so the lookup is skipped
                // and the service is treated as not found.
                gattService = this.owner.gatt.getService(UUID.fromString(""));
            }
            if (gattService != null) {
                BluetoothGattCharacteristic gattCharacteristic02 = gattService.getCharacteristic(UUID.fromString(""));
                if (gattCharacteristic02 == null) {
                    Log.e(this.owner.tag, "BluetoothGattCharacteristic not found.");
                } else {
                    int properties = gattCharacteristic02.getProperties();
                    // Notifications are turned on only when the characteristic reports
                    // PROPERTY_NOTIFY. Otherwise its property bits are logged and nothing is
                    // subscribed.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        // This call only turns on local delivery. The peer starts sending once the
                        // configuration descriptor below is written with
                        // ENABLE_NOTIFICATION_VALUE.
                        this.owner.gatt.setCharacteristicNotification(gattCharacteristic02, true);
                        // Takes the first descriptor by position. An empty descriptor list makes
                        // get(0) throw instead of reaching the null branch.
                        BluetoothGattDescriptor descriptor = gattCharacteristic02.getDescriptors().get(0);
                        if (descriptor != null) {
                            Log.v(this.owner.tag, "write descriptor");
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The result of this write arrives in onDescriptorWrite.
                            this.owner.gatt.writeDescriptor(descriptor);
                        } else {
                            Log.e(this.owner.tag, "02 no descriptor write");
                        }
                    } else {
                        Log.e(this.owner.tag, "02 Properties:" + properties);
                    }
                }
            } else {
                Log.e("", "service is not found");
            }
        } else {
            Log.e(this.owner.tag, "onServicesDiscovered received: " + status);
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(this.owner.tag, "======onCharacteristicRead=====");
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only failed writes are reported, and a successful write is ignored.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(this.owner.tag, "--------write error----- status:" + status);
        }
    }

    /**
     * Two frame shapes are accepted, and both start with bytes 1,2 and end with 3,4. A 15-byte
     * frame has a 9-byte net field at indices 2..10 and a status byte at 11. A 24-byte frame has
     * net at 2..10, gross at 11..19 and status at 20.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.v(this.owner.tag, "--------onCharacteristicChanged-----");
        byte[] data = characteristic.getValue();
        // Builds a log line of the UUID followed by each byte formatted in turn. It is used only
        // for logging.
        String strVal = characteristic.getUuid().toString() + ":";
        for (int i = 0; i < data.length; i++) {
            strVal = strVal + String.format("", data[i]);
        }
        Log.v(this.owner.tag, strVal);
        String strWeightNet = "";
        String strWeightGross = "";
        // When a frame matches neither layout, nStatus stays 0 and both strings stay empty, and
        // these defaults are still passed to the callback.
        int nStatus = 0;
        byte[] netBytes = new byte[9];
        byte[] grossBytes = new byte[9];
        if (characteristic.getUuid().toString().equals("")) {
            if (data.length == 15 && data[0] == 1 && data[1] == 2 && data[13] == 3 && data[14] == 4) {
                for (int i = 2; i < 11; i++) {
                    netBytes[i - 2] = data[i];
                }
                try {
                    // ISO-8859-1 maps each byte to one char, so the 9 bytes always become a
                    // 9-character string.
                    strWeightNet = new String(netBytes, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    strWeightNet = "";
                }
                // Bit 7 or bit 6 set gives 2, and otherwise a clear bit 3 gives 1. For example,
                // 0x40 gives 2 and 0x00 gives 1. 0x08 matches no branch and leaves nStatus at 0.
                if ((data[11] & 128) == 128 || (data[11] & 64) == 64) {
                    nStatus = 2;
                } else if ((data[11] & 8) == 0) {
                    nStatus = 1;
                } else if ((data[11] & 8) != 8) {
                    nStatus = -3;
                }
            } else if (data.length == 24 && data[0] == 1 && data[1] == 2 && data[22] == 3 && data[23] == 4) {
                for (int i = 2; i < 11; i++) {
                    netBytes[i - 2] = data[i];
                }
                try {
                    strWeightNet = new String(netBytes, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                for (int i = 11; i < 20; i++) {
                    grossBytes[i - 11] = data[i];
                }
                try {
                    strWeightGross = new String(grossBytes, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    strWeightGross = "";
                }
                if ((data[20] & 128) == 128 || (data[20] & 64) == 64) {
                    nStatus = 2;
                } else if ((data[20] & 8) == 0) {
                    nStatus = 1;
                } else if ((data[20] & 8) != 8) {
                    nStatus = -3;
                }
            }
            // Runs for every notification on this characteristic, even when the frame was not
            // recognised. owner.callback must be non-null here.
            this.owner.callback.Weight(strWeightNet, strWeightGross, nStatus);
        }
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(this.owner.tag, "onDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());
        // For the matching characteristic, this only checks again that the service and
        // characteristic can still be looked up, and logs when they cannot. Nothing further is
        // sent.
        if (descriptor.getCharacteristic().getUuid().toString().equals("")) {
            BluetoothGattService gattService = null;
            if (this.owner.gatt != null) {
                gattService = this.owner.gatt.getService(UUID.fromString(""));
            }
            if (gattService != null) {
                if (gattService.getCharacteristic(UUID.fromString("")) == null) {
                    Log.e(this.owner.tag, "BluetoothGattCharacteristic not found.");
                }
            } else {
                Log.e("", "service is not found");
            }
        }
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.v(this.owner.tag, "rssi = " + rssi);
    }
}
