package com.fenletor.hivemq.communication.bridge.config;

import com.fenletor.hivemq.spi.bridge.Bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * The bridges read from bridges.xml. Empty when there is no file or the file is invalid.
 */
public class BridgeConfig {

    private List<Bridge> bridges = new ArrayList<Bridge>();

    public List<Bridge> getBridges() {
        return bridges;
    }

    public void setBridges(final List<Bridge> bridges) {
        this.bridges = bridges;
    }
}
