package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.Persistence;

/**
 * A marker interface to denote a clustered persistence
 */
public interface ClusterPersistence<T,X> extends Persistence<T, X> {
}
