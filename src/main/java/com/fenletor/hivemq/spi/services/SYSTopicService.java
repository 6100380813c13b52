package com.fenletor.hivemq.spi.services;

import com.fenletor.hivemq.spi.topic.sys.SYSTopicEntry;
import com.fenletor.hivemq.spi.topic.sys.Type;
import java.util.Collection;

/**
 * The $SYS topic entries. With no type given, all entries; else the entries of the given types.
 */
public interface SYSTopicService {

    Collection<SYSTopicEntry> getAllEntries(Type... types);
}
