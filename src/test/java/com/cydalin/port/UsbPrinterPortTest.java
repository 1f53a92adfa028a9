/*
 * Robolectric tests of UsbPrinterPort against devices added to ShadowUsbManager. Each device has
 * one interface with a bulk IN and a bulk OUT endpoint. ShadowPrinterConnection takes over
 * bulkTransfer, recording every OUT transfer and answering IN transfers from a queue the test
 * fills. setUp resets those static records, which would otherwise carry over between tests. It
 * also adds a device with other ids that every test sees and that UsbPrinterPort must skip. The
 * int passed to the constructor selects among the matching devices.
 */
package com.cydalin.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterPortTest.ShadowPrinterConnection.class)
public class UsbPrinterPortTest {

    /** Robolectric's connection, with a printer behind it: OUT transfers are kept, IN ones answer. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Length of each OUT transfer, in order, so a test can check how writes are chunked.
         */
        static final List<Integer> transfers = new ArrayList<>();
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Each IN transfer takes the next reply.
         */
        static final Queue<byte[]> replies = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                transfers.add(length);
                written.write(buffer, 0, length);
                return length;
            }
            byte[] reply = replies.poll();
            // With nothing queued, the IN transfer returns -1, as one that received no data.
            if (reply == null) return -1;
            System.arraycopy(reply, 0, buffer, 0, reply.length);
            return reply.length;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowUsbManager usb;
    private UsbDevice printer;

    private static UsbDevice device(String name, int vendorId, int productId) {
        // Interface class 7 is the USB printer class.
        UsbInterface intf = new UsbInterface(0, 0, null, 7, 1, 2);
        // Address 0x81 has the direction bit set and is IN, 0x02 is OUT; type 2 is bulk, with
        // 64-byte packets.
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The device's name also serves as its serial.
                        return name;
                    }
                });
    }

    @Before
    public void setUp() {
        usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        // The printer is only built here; each test adds it with or without permission.
        printer = device("/dev/bus/usb/001/002", 0x0483, 0x5740);
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 0x5678), true);
        ShadowPrinterConnection.transfers.clear();
        ShadowPrinterConnection.written.reset();
        ShadowPrinterConnection.replies.clear();
    }

    @Test
    public void listsOnlyMatchingDevices() {
        // With only the non-matching device present, the list is null, not empty.
        assertNull(new UsbPrinterPort(context, 0).listDevices(true));
        usb.addOrUpdateUsbDevice(printer, true);
        // The name prefix is the product then the vendor id in hex without leading zeros (0x5740
        // gives "5740", 0x0483 gives "483"), followed by USB and the index.
        assertArrayEquals(new String[]{"[5740-483]USB0"}, new UsbPrinterPort(context, 0).listDevices(true));
        assertArrayEquals(new String[]{"USB0"}, new UsbPrinterPort(context, 0).listDevices(false));
    }

    @Test
    public void opensOncePermissionArrivesThenWritesInChunksAndReadsWithItsTimeout() throws Exception {
        // Added without permission; the thread grants it 300 ms later, so open must wait for it,
        // as ProbeTask polls hasPermission.
        usb.addOrUpdateUsbDevice(printer, false);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            usb.addOrUpdateUsbDevice(printer, true);
        }).start();
        UsbPrinterPort port = new UsbPrinterPort(context, 0);
        assertEquals(0, port.open());

        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(40000, port.write(data));
        // 40000 bytes go out as 16384 + 16384 + 7232.
        assertEquals(List.of(16384, 16384, 7232), ShadowPrinterConnection.transfers);
        assertArrayEquals(data, ShadowPrinterConnection.written.toByteArray());

        ShadowPrinterConnection.replies.add(new byte[]{1, 2, 3});
        byte[] in = new byte[8];
        long start = System.currentTimeMillis();
        // The reply brings 3 bytes and the queue is then empty; read still returns 3, but only
        // after its 200 ms timeout, and the 8-byte buffer is filled no further than that.
        assertEquals(3, port.read(in, 16, 200));
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertArrayEquals(new byte[]{1, 2, 3, 0, 0, 0, 0, 0}, in);
        port.close();
    }

    @Test
    public void twoPortsKeepTheirOwnPrinterWhenTheOtherIsClosed() {
        usb.addOrUpdateUsbDevice(printer, true);
        // A second device with other ids; the open at index 1 shows it matches too.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x1FC9, 0x2055), true);
        UsbPrinterPort first = new UsbPrinterPort(context, 0);
        UsbPrinterPort second = new UsbPrinterPort(context, 1);
        assertEquals(0, first.open());
        assertEquals(0, second.open());
        second.close();
        // Closing the second port must leave the first one's connection usable.
        assertEquals(3, first.write(new byte[]{1, 2, 3}));
        first.close();
    }

    @Test
    public void failsToOpenWithoutPermission() {
        usb.addOrUpdateUsbDevice(printer, false);
        // Nothing grants permission here, so open gives up with -4.
        assertEquals(-4, new UsbPrinterPort(context, 0).open());
    }

    @Test
    public void isPresentOnlyWhileADeviceAtItsIndexMatches() {
        usb.addOrUpdateUsbDevice(printer, true);
        UsbPrinterPort port = new UsbPrinterPort(context, 0);
        assertEquals(0, port.open());
        assertEquals(0, port.isDevicePresent());
        // Once the printer is gone, isDevicePresent turns to -1 even though the port is still
        // open.
        usb.removeUsbDevice(printer);
        assertEquals(-1, port.isDevicePresent());
    }
}
