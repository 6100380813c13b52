/*
 * Sets up serialization. SerializationService resolves to SerializationServiceImpl, and each Kryo
 * request gets a new Kryo. That Kryo has project serializers for retained messages, cluster
 * commands, state-transfer wrappers and immutable pairs, plus registrations for those and a few
 * library types. Default serializers are attached first and classes are registered afterwards,
 * because Kryo picks a class's serializer at the moment it is registered.
 */
package com.fenletor.hivemq.persistence.ioc;

import com.fenletor.hivemq.communication.cluster.PublishClusterCommand;
import com.fenletor.hivemq.persistence.RetainedMessage;
import com.fenletor.hivemq.persistence.cluster.LicenceClusterCommand;
import com.fenletor.hivemq.persistence.cluster.StateTransferWrapper;
import com.fenletor.hivemq.persistence.cluster.bootstrap.client.ClientSessionClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueuePutCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.mq.MessageQueueRemoveCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.retained.RetainedMessageClusterCommand;
import com.fenletor.hivemq.persistence.cluster.bootstrap.sub.ClientSessionSubscriptionClusterCommand;
import com.fenletor.hivemq.persistence.serializer.ClientSessionClusterCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.ClientSessionSubscriptionClusterCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.LicenceClusterCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.MessageQueuePutCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.MessageQueueRemoveCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.PublishCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.RetainedMessageClusterCommandSerializer;
import com.fenletor.hivemq.persistence.serializer.RetainedMessageSerializer;
import com.fenletor.hivemq.persistence.serializer.SerializationService;
import com.fenletor.hivemq.persistence.serializer.SerializationServiceImpl;
import com.fenletor.hivemq.persistence.serializer.StateTransferWrapperSerializer;
import com.fenletor.hivemq.persistence.serializer.StringStringPairSerializer;
import com.fenletor.hivemq.spi.message.QoS;
import com.esotericsoftware.kryo.Kryo;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jgroups.Address;

public class SerializationModule extends AbstractModule {

    @Override
    protected void configure() {
        // No scope is given, so Guice builds a new SerializationServiceImpl for each injection.
        bind(SerializationService.class).to(SerializationServiceImpl.class);
    }

    @Provides
    public Kryo provideKryo() {
        Kryo kryo = new Kryo();
        // addDefaultSerializer also covers subclasses of the named class, so a subclass of
        // RetainedMessage is written by RetainedMessageSerializer as well.
        kryo.addDefaultSerializer(RetainedMessage.class, RetainedMessageSerializer.class);
        kryo.addDefaultSerializer(RetainedMessageClusterCommand.class, RetainedMessageClusterCommandSerializer.class);
        kryo.addDefaultSerializer(PublishClusterCommand.class, PublishCommandSerializer.class);
        kryo.addDefaultSerializer(MessageQueuePutCommand.class, MessageQueuePutCommandSerializer.class);
        kryo.addDefaultSerializer(MessageQueueRemoveCommand.class, MessageQueueRemoveCommandSerializer.class);
        kryo.addDefaultSerializer(ClientSessionClusterCommand.class, ClientSessionClusterCommandSerializer.class);
        kryo.addDefaultSerializer(ClientSessionSubscriptionClusterCommand.class, ClientSessionSubscriptionClusterCommandSerializer.class);
        // Every ImmutablePair handled by this Kryo goes through StringStringPairSerializer,
        // whatever its element types.
        kryo.addDefaultSerializer(ImmutablePair.class, StringStringPairSerializer.class);
        kryo.addDefaultSerializer(StateTransferWrapper.class,StateTransferWrapperSerializer.class);
        kryo.addDefaultSerializer(LicenceClusterCommand.class, LicenceClusterCommandSerializer.class);
        // register(Class) gives each class the next free numeric ID in call order, and Kryo writes
        // that ID instead of the class name. Both sides of an exchange must register the same
        // classes in the same order. New classes go at the end of this list so existing IDs keep
        // their meaning.
        kryo.register(PublishClusterCommand.class);
        kryo.register(RetainedMessageClusterCommand.class);
        kryo.register(MessageQueuePutCommand.class);
        kryo.register(MessageQueueRemoveCommand.class);
        kryo.register(ClientSessionClusterCommand.class);
        kryo.register(ClientSessionSubscriptionClusterCommand.class);
        kryo.register(RetainedMessage.class);
        kryo.register(ImmutablePair.class);
        kryo.register(QoS.class);
        kryo.register(Address.class);
        // No default serializer was added for HashMap, so it gets Kryo's built-in map serializer.
        kryo.register(HashMap.class);
        kryo.register(LicenceClusterCommand.class);
        kryo.register(StateTransferWrapper.class);
        return kryo;
    }
}
