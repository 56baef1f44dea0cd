package com.galdatra.bus.tracker.live.free.xml;

/**
 * A transit agency. NextBus agencies have only tag, title and region; an agency that loads
 * separately has its own bustime base URL and key.
 */
public class Ta {

	String tag;
	String title;
	String regionTitle;
	String url;
	String key;
	boolean loadSeperately;

	public Ta() {
	}

	public Ta(String tag, String title, String regionTitle, String url, String key,
			boolean loadSeperately) {
		this.tag = tag;
		this.title = title;
		this.regionTitle = regionTitle;
		this.url = url;
		this.key = key;
		this.loadSeperately = loadSeperately;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public String getRegionTitle() {
		return regionTitle;
	}

	public String getUrl() {
		return url;
	}

	public String getKey() {
		return key;
	}

	public boolean isLoadSeperately() {
		return loadSeperately;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRegionTitle(String regionTitle) {
		this.regionTitle = regionTitle;
	}

}
