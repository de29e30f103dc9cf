package com.pelterel.domain;

/**
 * The body of a subscriber server reply, as AbstractHttpApi read it. toString() gives the body
 * back, which is what every SubscriberHttpApi call hands to SubscriberParser.
 */
public class HttpContent implements SmcPhoneType {
	private String content;

	public HttpContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return content;
	}
}
