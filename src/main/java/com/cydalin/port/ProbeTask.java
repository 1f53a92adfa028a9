package com.cydalin.port;

import java.util.concurrent.Callable;

/**
 * Waits until the USB device that UsbPrinterPort selected has been granted permission, then
 * yields 1. UsbPrinterPort.probeDevice bounds the wait and cancels it.
 */
class ProbeTask implements Callable<Integer> {

    @Override
    public Integer call() throws InterruptedException {
        while (!UsbPrinterPort.usbManager.hasPermission(UsbPrinterPort.usbDevice)) {
            Thread.sleep(100);
        }
        return 1;
    }
}
