package com.fenletor.hivemq.persistence.lookuptable;

import java.util.Set;

/**
 * Read side: maps topics to subscribed clients and clients to their topics.
 */
public interface SubscriptionLookupTable {
	public Set<String> clientsForSubscription(String subscription);
	
	public Set<String> getAllSubscribedTopics();

    public Set<String> clientsForSubscriptionExactMatch(String subscription);

	public Set<String> subscriptionsForClient(String client);
	
	public Set<String> getAllClients();
}
