/*
 * Joins the local store of LWT values under string keys to LWT persistence.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.LWT;
import com.fenletor.hivemq.persistence.lwt.LWTPersistence;

public interface LWTLocalPersistence extends LocalPersistence<String, LWT>, LWTPersistence {
}
