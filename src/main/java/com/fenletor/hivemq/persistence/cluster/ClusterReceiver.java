package com.fenletor.hivemq.persistence.cluster;

import com.fenletor.hivemq.licensing.LicenseInformation;
import com.fenletor.hivemq.licensing.LicenseType;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.spi.exceptions.UnrecoverableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.inject.Provider;

import org.jgroups.Address;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A receiver class for cluster events.
 */
public abstract class ClusterReceiver implements Receiver{
    private final Logger log = LoggerFactory.getLogger(ClusterReceiver.class);

    private final LicenseInformation licenseInformation;
    private final SerializationService serializationService;
    private final Provider<? extends ClusterGroupConnection> clusterConnectionProvider;
    /**
     * Maps node name to that node's licence id. Entries for nodes missing from a new view are
     * removed in viewAccepted.
     */
    protected final HashMap<String, String> licenseMap;

    public ClusterReceiver(final LicenseInformation licenseInformation, final SerializationService serializationService,
                           final Provider<? extends ClusterGroupConnection> clusterConnectionProvider) {

        this.licenseInformation = licenseInformation;
        this.serializationService = serializationService;
        this.clusterConnectionProvider = clusterConnectionProvider;
        this.licenseMap = new HashMap<String, String>();
    }

    /**
     * Write the state for a given class to an output stream.
     * @param state the state
     * @param output the output stream
     * @param <T> the class T
     */
    protected <T> void writeOutputAndLicenses(T state, OutputStream output){
        // Own licence id is put in first, so the outgoing state also carries this node's id when
        // licence checking applies.
        initLicenceMap();
        StateTransferWrapper<T> stateTransferWrapper = new StateTransferWrapper<T>(state, licenseMap);
        serializationService.writeObject(stateTransferWrapper, output);
    }

    /**
     * Read the state from an input stream
     * @param clazz the class to read state from
     * @param input the input stream
     * @param <T> the class T
     * @return the state of T
     */
    protected <T> T readInputAndLicenses(Class<T> clazz, InputStream input){
        initLicenceMap();
        StateTransferWrapper<T> stateTransferWrapper = serializationService.readObject(input, StateTransferWrapper.class);
        HashMap<String, String> remoteLicenses = stateTransferWrapper.getLicenceIds();
        // Any remote node holding this node's own licence id means two nodes share one licence,
        // and startup is aborted with an unrecoverable exception.
        if(licenceIdIsRelevant() && remoteLicenses.values().contains(licenseInformation.getId())){
            log.warn("Found duplicated licence id. Shutting down HiveMQ.");
            throw new UnrecoverableException(false);
        }
        // Merged only after the duplicate check, so a rejected state never reaches the map.
        licenseMap.putAll(remoteLicenses);
        // Announce own id afterwards so other nodes record it via processLicenceClusterCommand.
        sendLicenceIdToAllClusterNodes();
        return stateTransferWrapper.getState();
    }

    /**
     * Stores the sender's licence id under its node name, replacing any earlier id for that name.
     */
    protected void processLicenceClusterCommand(LicenceClusterCommand licenceClusterCommand, Address address){
        licenseMap.put(clusterConnectionProvider.get().getName(address), licenceClusterCommand.getLicenceId());
    }

    private void sendLicenceIdToAllClusterNodes() {
        if(licenceIdIsRelevant()){
            clusterConnectionProvider.get().sendLicenceCommandToAllNodes(new LicenceClusterCommand(licenseInformation.getId()));
        }
    }

    private void initLicenceMap() {
        if(licenceIdIsRelevant()){
            licenseMap.put(clusterConnectionProvider.get().getName(), licenseInformation.getId());
        }
    }

    /**
     * Only classic licences that are not site licences are checked; other licences are never added
     * to the map or sent.
     */
    private boolean licenceIdIsRelevant() {
        return licenseInformation.getLicenseType() == LicenseType.CLASSIC && !licenseInformation.isSiteLicense();
    }

    @Override
    /**
     * Happens if an Node is added or removed.
     */
    public void viewAccepted(View newView) {
        log.info("New " + clusterConnectionProvider.get().getClusterGroupName() + " view accepted: {}.", newView);
        HashSet<String> names = new HashSet<String>();
        for(Address address : newView){
            names.add(clusterConnectionProvider.get().getName(address));
        }
        // Iterator.remove is used because removing through the key set while looping over it would
        // throw ConcurrentModificationException.
        for(Iterator<String> iterator = licenseMap.keySet().iterator(); iterator.hasNext();){
            String name = iterator.next();
            // A node that left the view no longer counts as a holder of its licence id.
            if(!names.contains(name)){
                iterator.remove();
            }
        }
    }

    @Override
    /**
     * Happens when a node is suspected to be crashed.
     * But when a node shutdown gracefully, the node will be removed instantly from view without calling this method.
     */
    public void suspect(Address addy) {
        // Only logs; the suspected node stays in the map until a new view drops it.
        log.warn("The cluster node {} is suspected to not run properly, but is still connected to the " + clusterConnectionProvider.get().getClusterGroupName() + ".", clusterConnectionProvider.get().getName(addy));
    }

    @Override
    public void block() {
    }

    @Override
    public void unblock() {
    }
}
