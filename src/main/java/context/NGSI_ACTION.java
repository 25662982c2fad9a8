/*
 * Maps each NGSI operation, plus the HTTP methods GET and POST and the wildcard ANY, to the string
 * sent as the action in capability requests and used to look up stored tokens.
 */
package context;

public enum NGSI_ACTION {
	REGISTER_CONTEXT("registerContext"),
	DISCOVER_CONTEXT_AVAILABILITY("discoverContextAvailability"),
	SUBSCRIBE_CONTEXT_AVAILABILITY("subscribeContextAvailability"),
	UNSUBSCRIBE_CONTEXT_AVAILABILITY("unsubscribeContextAvailability"),
	UPDATE_CONTEXT_AVAILABILITY_SUBSCRIPTION("updateContextAvailabilitySubscription"),
	UPDATE_CONTEXT("updateContext"),
	QUERY_CONTEXT("queryContext"),
	SUBSCRIBE_CONTEXT("subscribeContext"),
	UNSUBSCRIBE_CONTEXT("unsubscribeContext"),
	UPDATE_CONTEXT_SUBSCRIPTION("updateContextSubscription"),
	CREATE_CONTEXT_ENTITY("createContextEntity"),
	DELETE_CONTEXT_ENTITY("deleteContextEntity"),
	/**
	 * Shares the value "queryContext" with QUERY_CONTEXT, so a token stored for one matches
	 * lookups for the other.
	 */
	QUERY_CONTEXT_BY_ID("queryContext"),
	GET("GET"),
	POST("POST"),
	ANY("*");
	
	private String ngsi_action;
	
	private NGSI_ACTION(String action) {
		this.ngsi_action = action;
	}
   
	public String getValue() {
		return ngsi_action;
	}
}
