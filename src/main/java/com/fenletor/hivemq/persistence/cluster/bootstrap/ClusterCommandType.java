/*
 * Contract for cluster command types, each exposing a numeric id.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap;

public interface ClusterCommandType {
    public int getCommandId();
}
