/*
 * Supplies the host's MAC addresses as an immutable list of strings.
 */
package com.fenletor.hivemq.licensing.util;

import com.google.common.collect.ImmutableList;

public interface MacAddressService {
    ImmutableList<String> getMacAddresses();
}
