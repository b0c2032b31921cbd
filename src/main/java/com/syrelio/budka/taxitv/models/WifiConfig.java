package com.syrelio.budka.taxitv.models;

/**
 * Holds an ssid and psk string pair as mutable public fields.
 */
public class WifiConfig {
    public String ssid;
    public String psk;

    public WifiConfig(String ssid, String psk) {
        this.ssid = ssid;
        this.psk = psk;
    }
}
