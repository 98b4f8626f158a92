/*
 * Converts one HTML element to plain text: a regex finds the first element with the given tag, and
 * Html.fromHtml turns that fragment, or the whole input when nothing matches, into text.
 */
package com.prilania.urlchecker_amazon.utils;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

	//*************************************************************************************************
	//	Public Methods
	//*************************************************************************************************

	
	public static String extractBody(String content)	{
		return extractTag("body", content);
	}	

	
	public static String extractTag(String tagName, String rawContent) {
		// With DOTALL the match spans lines, and the lazy quantifier ends it at the first closing
		// tag found.
		Pattern p = Pattern.compile("(<" + tagName + ".+?</" + tagName + ">)", Pattern.DOTALL);
		Matcher m = p.matcher(rawContent);
		if (m.find()) {
			String bodyContent = m.group(1);
			return Html.fromHtml(bodyContent).toString();
		} else	{
			return Html.fromHtml(rawContent).toString();
		}
	}
	
}
