/*
 * Joins or leaves the cluster as a single operation with no arguments.
 */
package com.fenletor.hivemq.persistence.cluster;

public interface ClusterConnection {
    public void connect();
    public void close();
}
