/*
 * Contract for cluster commands, each reporting its type as a plain Object.
 */
package com.fenletor.hivemq.persistence.cluster.bootstrap;

public interface Command {
    public Object getType();
}
