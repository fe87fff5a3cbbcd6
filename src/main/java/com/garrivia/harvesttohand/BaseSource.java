/*
 * Extends PartialBaseSource with the full set of source details: name, description, address lines,
 * URL, contact fields, data source, event name, and start and end dates as longs. AgSource
 * implements it and loads some of these fields lazily.
 */
package com.garrivia.harvesttohand;

public interface BaseSource extends PartialBaseSource {

	public abstract String getName();

	public abstract String getDescription();
	public abstract String getAddress1();
	public abstract String getAddress2();

	public abstract String getCity();
	public abstract String getState();
	public abstract String getZip();
	public abstract String getUrl();
	public abstract String getContactName();
	public abstract String getContactPhone();
	public abstract String getContactEmail();
	public abstract String getDataSource();
	public abstract String getEventName();

	public abstract long getStartDate();
	public abstract long getEndDate();
	
}
