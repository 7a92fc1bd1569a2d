package com.teltavik.scanner.analytics;

/**
 * Configuration for analytics.
 * 
 */
public class AnalyticsConfig {

	/**
	 * 20 * 1000 = 20000 ms. This is the period of the upload Timer, and the first run starts with
	 * no delay.
	 */
	public static final int ANALYTICS_REQUEST_DELAY = (20 * 1000); // Les requests ont lieu tous les 20 secondes

	/**
	 * The maximum number of rows read from the database for one request. It is used as the SQL
	 * LIMIT in getEvents.
	 */
	public static final int ANALYTICS_EVENT_NBR_BY_REQUEST = 20; // Nombre d'evenement inclus dans une requette

	public static final String ANALYTICS_REQUEST_URL = "http://record.analytics-host.example/app/reader/logs";

}
