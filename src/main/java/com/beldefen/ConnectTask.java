package com.beldefen;

import java.util.concurrent.Callable;

/**
 * Done once GattCallback has set the connection state to connected; zqebble.EB_Connect bounds the
 * wait and cancels it.
 */
class ConnectTask implements Callable<Integer> {

    ConnectTask(zqebble owner) {
    }

    @Override
    public Integer call() throws InterruptedException {
        while (zqebble.connectionState != 1) {
            Thread.sleep(10);
        }
        return zqebble.connectionState;
    }
}
