/*
 * Publishes one message per STANDARD-type entry from the SYS topic service through the publish
 * service, using each entry's topic and current payload. Messages go out at QoS AT_MOST_ONCE with
 * the duplicate flag cleared, so each run sends every entry once.
 */
package com.fenletor.hivemq.jobs;

import com.fenletor.hivemq.spi.message.PUBLISH;
import com.fenletor.hivemq.spi.message.QoS;
import com.fenletor.hivemq.spi.services.PublishService;
import com.fenletor.hivemq.spi.services.SYSTopicService;
import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job, which publishes all standard $SYS topics from the SYSTopicService to all
 * connected subscribers.
 *
 */
public class PublishSYSJob implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(PublishSYSJob.class);
    private final SYSTopicService sysTopicService;
    private final PublishService publishService;

    @Inject
    PublishSYSJob(final SYSTopicService sysTopicService, final PublishService publishService) {

        this.sysTopicService = sysTopicService;
        this.publishService = publishService;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void run() {
        for (SYSTopicEntry sysTopicEntry : sysTopicService.getAllEntries(Type.STANDARD)) {
            // payload().get() is called with no check. An entry whose payload cannot be produced
            // ends the run there, and later entries go unpublished for that run.
            publishService.publish(createPublish(sysTopicEntry.topic(), sysTopicEntry.payload().get()));
        }
        log.trace("Publishing $SYS messages");
    }

    /**
     * A new PUBLISH is built for each entry, so no instance is shared across topics or runs.
     */
    private PUBLISH createPublish(String topic, byte[] payload) {
        PUBLISH publish = new PUBLISH();
        publish.setQoS(QoS.AT_MOST_ONCE);
        publish.setDuplicateDelivery(false);
        publish.setPayload(payload);
        publish.setTopic(topic);
        return publish;
    }
}
