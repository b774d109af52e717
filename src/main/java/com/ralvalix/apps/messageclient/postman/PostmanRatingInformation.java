/*
 * Immutable holder of a rated flag and a last-modified time; rated is a Boolean object, so it may
 * be null, and unboxing it would then throw.
 */
package com.ralvalix.apps.messageclient.postman;

public class PostmanRatingInformation {
	private final Boolean rated;
	private final long lastModifiedTime;

	public PostmanRatingInformation(Boolean rated, long lastModifiedTime) {
		this.rated = rated;
		this.lastModifiedTime = lastModifiedTime;
	}

	public Boolean isRated() {
		return rated;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
}
