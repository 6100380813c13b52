/*
 * Local store contract mapping string keys to long values, closable through closeDB.
 */
package com.fenletor.hivemq.persistence.local;

public interface ClientSessionLocalPersistence extends LocalPersistence<String, Long> {
}
