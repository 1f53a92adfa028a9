/*
 * Robolectric tests of zqebble's Bluetooth LE connect and disconnect against a shadowed device.
 * setUp turns on the LE feature, grants BLUETOOTH_CONNECT, enables the adapter, bonds the device
 * and builds zqebble with a WeightCallBack that ignores every weight. The tests read the static
 * connectionState after each call to see what the GATT callback set.
 */
package com.beldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZqebbleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothDevice device;
    private zqebble scale;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        scale = new zqebble(app, (net, gross, status) -> { });
    }

    @Test
    public void connectsToABondedDeviceThatReportsConnectedAndDisconnects() {
        // Before any connection, setting the tare fails with -1.
        assertEquals(-1, scale.EB_SetTare(1.5));
        // An empty address is rejected with -5 before any connection attempt.
        assertEquals(-5, scale.EB_Connect(""));
        assertEquals(0, scale.EB_Connect(ADDRESS));
        assertEquals(1, zqebble.connectionState);
        assertEquals(0, scale.EB_Disconnect());
        assertEquals(0, zqebble.connectionState);
        assertEquals(null, scale.gatt);
    }

    @Test
    public void connectReturnsItsErrorWhenTheDeviceNeverReportsConnected() {
        // Swapping in an empty callback keeps zqebble's GattCallback from ever seeing the
        // connected state, so ConnectTask keeps polling until EB_Connect's bound cancels it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { }));
        long start = System.currentTimeMillis();
        assertEquals(-1, scale.EB_Connect(ADDRESS));
        // The failed connect must have waited out that bound, at least 2000 ms.
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}
