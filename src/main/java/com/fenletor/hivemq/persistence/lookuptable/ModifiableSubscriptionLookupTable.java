package com.fenletor.hivemq.persistence.lookuptable;

/**
 * Adds the write operations that change a subscription lookup table, plus closing its store.
 */
public interface ModifiableSubscriptionLookupTable extends SubscriptionLookupTable {
	public void addSubscription(String client, String topic);
	
	public void removeSubscription(String client, String topic);
	
	public void removeClient(String client);

	public void closeDB();
}
