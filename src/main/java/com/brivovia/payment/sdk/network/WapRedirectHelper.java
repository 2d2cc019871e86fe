package com.brivovia.payment.sdk.network;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * Extracts the redirection URL from a WML (WAP) page response.
 */
public class WapRedirectHelper {
	/** The header name for the response content type. */
	private static final String CONTENT_TYPE_HEADER = "Content-Type";

	/** The WML mime type. */
	private static final String WML_CONTENT_TYPE = "text/vnd.wap.wml";

	/**
	 * Extract the redirection URL from the response body of the WAP page.
	 *
	 * @param wmlBody
	 *            The string representation of the WAP page response.
	 * @return The URL or the empty string if no URL was found.
	 */
	public static String extractRedirectUrl(String wmlBody) {
		// Needs a CRLF between the onevent and go tags. "." does not match line breaks, so the
		// greedy group stays on the go line and runs to its last closing quote.
		final String patternToMatch = "<onevent\\stype=\\\"onenterforward\\\">\r\n<go\\shref=\\\"(.*)\\\"><\\/go><\\/onevent>";
		String result = "";
		Pattern pattern = Pattern.compile(patternToMatch);
		Matcher matcher = pattern.matcher(wmlBody);

		// Only the first match is used. With one group in the pattern, groupCount() is always 1
		// here.
		if (matcher.find() && (matcher.groupCount() >= 1)) {
			result = matcher.group(1).replace("&amp;", "&");
			if (!result.startsWith("http://") && !result.startsWith("https://")) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Get the URL to redirect to for the response to the WAP page. Responses
	 * that do not have a <tt>200 OK</tt> status and the proper WML content
	 * type will be considered invalid and will return the empty string.
	 *
	 * @param responseBody
	 *            The WAP page response body to work on.
	 * @param response
	 *            The full response for the given request.
	 * @param wmlUrl
	 *            Not used.
	 * @return The URL of the redirection target or the empty string if no
	 *         redirection URL could be located.
	 */
	public static String getWmlRedirectUrl(
			String responseBody,
			HttpResponse response,
			String wmlUrl) {
		String result = "";
		StatusLine statusLine = response.getStatusLine();

		// Parses only a 200 response whose Content-Type contains the WML type. Because this is a
		// substring test, "text/vnd.wap.wml; charset=utf-8" also passes.
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			Header contentTypeHeader = response.getFirstHeader(CONTENT_TYPE_HEADER);

			if (contentTypeHeader != null) {
				String contentTypeHeaderValue = contentTypeHeader.getValue();
				if (contentTypeHeaderValue.indexOf(WML_CONTENT_TYPE) > -1) {
					Log.d("getWmlRedirectURL", "wml content type");
					result = extractRedirectUrl(responseBody);
					Log.d("getWmlRedirectURL", "wml redirect url:" + result);
				}
			}
		}

		return result;
	}
}
