package com.cydalin.port;

import android.hardware.usb.UsbDevice;

import java.util.concurrent.Callable;

/**
 * Waits until the USB device that UsbPrinterPort selected has been granted permission, then
 * yields 1. UsbPrinterPort.probeDevice bounds the wait and cancels it.
 */
class ProbeTask implements Callable<Integer> {
    private final UsbDevice device;

    ProbeTask(UsbDevice device) {
        this.device = device;
    }

    @Override
    public Integer call() throws InterruptedException {
        while (!UsbPrinterPort.usbManager.hasPermission(device)) {
            Thread.sleep(100);
        }
        return 1;
    }
}
