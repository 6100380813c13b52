/*
 * Key-value store of LWT values keyed by string, with no added operations.
 */
package com.fenletor.hivemq.persistence.lwt;

import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.persistence.Persistence;

public interface LWTPersistence extends Persistence<String, LWT> {
}
