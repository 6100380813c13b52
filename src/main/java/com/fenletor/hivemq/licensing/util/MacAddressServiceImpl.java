/*
 * Collects the host's MAC addresses by walking the network interfaces, skipping loopback ones and
 * those with a missing or empty hardware address, and formatting the rest with
 * MacAddressFormatter. A failure to enumerate returns an empty list, while a failure on one
 * interface skips only that interface. Enumeration goes through the overridable
 * getNetworkInterfaces so tests can supply their own interfaces.
 */
package com.fenletor.hivemq.licensing.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAddressServiceImpl implements MacAddressService {
    private static final Logger log = LoggerFactory.getLogger(MacAddressServiceImpl.class);

    @Override
    public ImmutableList<String> getMacAddresses() {
        final ImmutableList.Builder<String> macAddresses = ImmutableList.builder();

        final Enumeration<NetworkInterface> networkInterfaces;

        try {
            networkInterfaces = getNetworkInterfaces();
        } catch (SocketException e) {
            log.error("Could list all network interfaces.");
            log.debug("Original exception:", e);
            // Enumeration errors are logged and turned into an empty list instead of being thrown
            // to the caller.
            return macAddresses.build();
        }

        // NetworkInterface.getNetworkInterfaces may return null when the machine has no
        // interfaces.
        if (networkInterfaces == null) {
            log.warn("No configured network interfaces found on this machine.");
            return macAddresses.build();
        }

        while (networkInterfaces.hasMoreElements()) {
            final NetworkInterface networkInterface = networkInterfaces.nextElement();

            try {
                if (networkInterface.isLoopback()) {
                    log.trace("Found loopback interface '{}'", networkInterface);
                    continue;
                }
            } catch (SocketException e) {
                log.error("Error while checking if interface '{}' is an loopback interface", networkInterface, e);
                continue;
            }

            try {
                final Optional<byte[]> hardwareAddress = Optional.fromNullable(networkInterface.getHardwareAddress());
                // A present but zero-length address is treated as unavailable; non-empty ones go
                // to the formatter, which accepts exactly six bytes.
                if (hardwareAddress.isPresent() && hardwareAddress.get().length != 0) {
                    final String macString = MacAddressFormatter.format(hardwareAddress.get());
                    log.trace("Found a usable network interface '{}' with MAC address {}", networkInterface, macString);
                    macAddresses.add(macString);
                } else {
                    log.trace("Found a interface but was not able to get the MAC address: '{}'", networkInterface);
                }
            } catch (SocketException e) {
                log.error("An error occurred while listing the hardware address of interface '{}'", networkInterface, e);
            }
        }
        // Addresses keep enumeration order, and duplicates from several interfaces are kept as
        // separate entries.
        ImmutableList<String> allMacAddresses = macAddresses.build();
        if (allMacAddresses.isEmpty()) {
            log.warn("No active network interfaces found on this machine.");
        } else {
            log.debug("Found {} active network interface(s)", allMacAddresses.size());
        }
        return allMacAddresses;
    }

    /**
     * Package-visible so a test subclass can return a fixed enumeration or throw SocketException.
     */
    @VisibleForTesting
    Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
        // Override for testing
        return NetworkInterface.getNetworkInterfaces();
    }
}
