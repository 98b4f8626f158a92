/*
 * URL helpers: getHost parses with java.net.URI, and isCheckableUrl decides whether clipboard text
 * is offered for monitoring.
 */
package com.prilania.urlchecker_amazon.utils;

import java.net.URI;

import app.util.StringUtils;

public class HttpUtils {

	//*************************************************************************************************
	//	Members
	//*************************************************************************************************

	
	private static String TAG = "HTTPUtils";
	
	//*************************************************************************************************
	//	Public Methods
	//*************************************************************************************************


	public static String getHost(String url) {
		try {
			URI uri = new URI(url);
			// Any parse failure gives null, and so does a URI without a host, for example
			// "mailto:x".
			return uri.getHost();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rejects text that StringUtils.isNotEmpty rejects; when isAmazonBuild is true the text must
	 * also contain the substring below. No further URL syntax is checked.
	 */
	public static boolean isCheckableUrl(String urlText) {
		if (!StringUtils.isNotEmpty(urlText))
			return false;
		
		if (UiUtils.isAmazonBuild()) {
			// Only amazon URLs allowed for Amazon tracker
			if (!urlText.contains("amazon"))
				return false;
		}

		
		return true;
	}
	
}
