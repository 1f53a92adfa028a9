package com.beldefen;

/**
 * Handed to zqebble by its caller; receives each weight the scale reports.
 */
public interface WeightCallBack {

    /**
     * @param net    net weight as the scale sends it
     * @param gross  gross weight, empty when the frame has none
     * @param status 1 stable, 2 overload or error, 0 otherwise
     */
    void Weight(String net, String gross, int status);
}
