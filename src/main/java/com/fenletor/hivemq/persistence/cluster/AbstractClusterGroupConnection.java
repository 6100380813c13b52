/*
 * Wraps one JGroups channel as a group connection. It joins the group that a subclass names
 * through getClusterGroupName, passes name, address and membership queries straight to the
 * channel, and broadcasts serialized licence commands to all members. close closes the channel.
 */
package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;

import java.util.List;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClusterGroupConnection implements ClusterGroupConnection {

    private final Logger log = LoggerFactory.getLogger(AbstractClusterGroupConnection.class);

    private final JChannel jChannel;
    private final SerializationService serializationService;

    public AbstractClusterGroupConnection(JChannel jChannel, SerializationService serializationService) {
        this.jChannel = jChannel;
        this.serializationService = serializationService;
    }

    @Override
    public void connect(String name, int timeout) {
        long start = System.currentTimeMillis();
        try {
            jChannel.setName(name);
            jChannel.connect(getClusterGroupName(), null, timeout);
        } catch (Exception e) {
            // An UnrecoverableException carried as the cause is rethrown. Every other failure is
            // only logged and connect returns normally, so the duration line below runs after a
            // failed join too.
            if(e.getCause() instanceof UnrecoverableException){
                throw (UnrecoverableException) e.getCause();
            }
            log.warn("Connecting " + getClusterGroupName() + " failed. ", e);
        }
        log.debug(getClusterGroupName() + " connect duration = {}ms", (System.currentTimeMillis() - start));
    }

    @Override
    public void close() {
        jChannel.close();
    }

    @Override
    public String getName() {
        return jChannel.getName();
    }

    @Override
    public String getName(Address address) {
        return jChannel.getName(address);
    }

    @Override
    public Address getAddress() {
        return jChannel.getAddress();
    }

    @Override
    public List<Address> getView() {
        // In a JGroups view the members are listed with the coordinator first, an order that
        // callers rely on when they index this list.
        return jChannel.getView().getMembers();
    }

    @Override
    public void sendLicenceCommandToAllNodes(LicenceClusterCommand command){
        // A null destination makes JGroups deliver the message to every group member. A failed
        // send is logged here and not passed to the caller.
        Message msg = new Message(null, null, serializationService.writeClassAndObject(command));
        try {
            jChannel.send(msg);
        } catch (Exception e) {
            log.warn("An exception occurred while sending a licence id to all cluster nodes. ", e);
        }
    }

    /**
     * Each subclass names the group it joins; connect uses the name both for joining and in its
     * log lines.
     */
    @Override
    public abstract String getClusterGroupName();
}
