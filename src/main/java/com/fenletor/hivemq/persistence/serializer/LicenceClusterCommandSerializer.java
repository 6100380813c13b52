/*
 * Serializes a licence cluster command as just its licence id string and rebuilds it from that one
 * string. Only the licence id is carried across.
 */
package com.fenletor.hivemq.persistence.serializer;

import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LicenceClusterCommandSerializer extends Serializer<LicenceClusterCommand> {


    @Override
    public void write(Kryo kryo, Output output, LicenceClusterCommand object) {
        output.writeString(object.getLicenceId());
    }

    @Override
    public LicenceClusterCommand read(Kryo kryo, Input input, Class<LicenceClusterCommand> type) {
        String licenceId = input.readString();
        return new LicenceClusterCommand(licenceId);
    }

}
