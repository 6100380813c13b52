/*
 * Produces one diagnostic line holding the version read from the injected Meta, in the same "[key]
 * = [value]" line format as addInformation.
 */
package com.fenletor.hivemq.diagnostic.data;

import com.fenletor.hivemq.common.configuration.Meta;

import javax.inject.Inject;

class HiveMQInformation extends AbstractInformation {

    private final Meta meta;

    @Inject
    public HiveMQInformation(final Meta meta){
        this.meta = meta;
    }

    public String getHiveMQInformation(){
        return String.format("[%s] = [%s]\n", "HiveMQ Version", meta.getVersion());
    }
}
