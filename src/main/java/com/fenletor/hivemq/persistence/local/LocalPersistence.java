/*
 * Generic persistence contract extended with closeDB, for stores kept in local databases.
 */
package com.fenletor.hivemq.persistence.local;

import com.fenletor.hivemq.persistence.Persistence;

public interface LocalPersistence<T, X> extends Persistence<T, X> {
    public void closeDB();
}
