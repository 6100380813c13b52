/*
 * Defines the link to a JGroups cluster group: joining and leaving it, resolving node names,
 * reading the view, and broadcasting licence commands.
 */
package com.fenletor.hivemq.persistence.cluster;

import java.util.List;

import org.jgroups.Address;

public interface ClusterGroupConnection {
    public void connect(String name, int timeout);
    public void close();

    public String getName();
    public String getName(Address address);
    public Address getAddress();
    public List<Address> getView();

    public void sendLicenceCommandToAllNodes(LicenceClusterCommand command);

    public String getClusterGroupName();
}
