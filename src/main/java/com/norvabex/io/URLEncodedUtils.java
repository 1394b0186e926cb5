/*
 * Converts between URL query strings and lists of name/value pairs. parse splits a URI's raw query
 * on & and =, URL-decodes each part and collects NameValuePair objects. parseToMap groups repeated
 * names into arrays, and format goes the other way using URL encoding. A null encoding falls back
 * to ISO-8859-1 in both directions.
 */
package com.norvabex.io;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.httpclient.NameValuePair;

public class URLEncodedUtils {
	public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";
	private static final String PARAMETER_SEPARATOR = "&";
	private static final String NAME_VALUE_SEPARATOR = "=";

	public static List<NameValuePair> parse(URI uri, final String encoding) {
		List<NameValuePair> result=Collections.emptyList();
		// The raw, still-encoded query is split before decoding, so an escaped & or = inside a
		// value does not break a pair apart. An absent or empty query gives an immutable empty
		// list.
		final String query = uri.getRawQuery();
		if (query != null && query.length() > 0) {
			result = new ArrayList<NameValuePair>();
			parse(result, new Scanner(query), encoding);
		}
		return result;
	}

	/**
	 * Names keep their first-seen order, and each repeat grows that name's array by one. For
	 * example a=1&b=2&a=3 gives a→[1,3] and b→[2], and a name with no = stores a null value.
	 */
	public static Map<String,String[]> parseToMap(URI uri, final String encoding) {
		List<NameValuePair> nvs = parse(uri, encoding);
		Map<String,String[]> map = new LinkedHashMap<String, String[]>();
		for (NameValuePair nv : nvs) {
			String[] vs = map.get(nv.getName());
			if (vs == null) {
				vs = new String[1];
			}
			else {
				vs = Arrays.copyOf(vs, vs.length + 1);
			}
			vs[vs.length - 1] = nv.getValue();
			map.put(nv.getName(), vs);
		}
		return map;		
	}

	public static void parse(
			final List<NameValuePair> parameters, 
			final Scanner scanner,
			final String encoding) {
		scanner.useDelimiter(PARAMETER_SEPARATOR);
		while (scanner.hasNext()) {
			// String.split drops trailing empty strings, so "a=" and "a" both give one element and
			// a null value. "=b" gives an empty name, while "a=b=c" (three parts) and a bare "="
			// (no parts) are rejected.
			final String[] nameValue = scanner.next().split(NAME_VALUE_SEPARATOR);
			if (nameValue.length == 0 || nameValue.length > 2) {
				throw new IllegalArgumentException("bad parameter");
			}
			
			final String name = decode(nameValue[0], encoding);
			String value = null;
			if (nameValue.length == 2) {
				value = decode(nameValue[1], encoding);
			}
			parameters.add(new NameValuePair(name, value));
		}
	}

	public static String format(final List <? extends NameValuePair> parameters, final String encoding) {
		final StringBuilder result = new StringBuilder();
		for (final NameValuePair parameter : parameters) {
			final String encodedName = encode(parameter.getName(), encoding);
			final String value = parameter.getValue();
			// A null value is written as "name=" with nothing after it, which parse reads back as
			// a null value.
			final String encodedValue = value != null ? encode(value, encoding) : "";
			// The separator goes only between pairs, so an empty list yields an empty string.
			if (result.length() > 0)
				result.append(PARAMETER_SEPARATOR);
			result.append(encodedName);
			result.append(NAME_VALUE_SEPARATOR);
			result.append(encodedValue);
		}
		return result.toString();
	}

	/**
	 * <p>Get value of parameter from list</p>
	 * @param list  nameList
	 * @param name  case insensitive value name
	 * @return
	 */
	public static final String getValue(Collection<NameValuePair> list, String name) {
		if (list == null) {
			throw new NullPointerException("list");
		}
		if (name == null) {
			throw new NullPointerException("name");
		}
		for (NameValuePair me : list) {
			// Returns the first match ignoring case, and a pair with a null name throws
			// NullPointerException here.
			if (me.getName().equalsIgnoreCase(name)) {
				return me.getValue();
			}
		}
		return null;
	}

	public static String getValue(Map<String,String[]> list, String name) {
		if (list == null) {
			throw new NullPointerException("list");
		}
		if (name == null) {
			throw new NullPointerException("name");
		}
		// Unlike the list overload, this lookup is case-sensitive because it relies on the map's
		// keys, and only the first of repeated values is returned.
		String[] values = list.get(name);
		if (values != null && values.length>0) {
			return values[0];
		}
		return null;
}

	private static String decode(final String content, final String encoding) {
		try {
			// URLDecoder also turns + into a space, and an unsupported encoding name is rethrown
			// as IllegalArgumentException.
			return URLDecoder.decode(content, encoding != null ? encoding : DEFAULT_CONTENT_CHARSET);
		} catch (UnsupportedEncodingException problem) {
			throw new IllegalArgumentException(problem);
		}
	}

	private static String encode(final String content, final String encoding) {
		try {
			// URLEncoder writes spaces as +, which decode turns back into spaces.
			return URLEncoder.encode(content, encoding != null ? encoding : DEFAULT_CONTENT_CHARSET);
		} catch (UnsupportedEncodingException problem) {
			throw new IllegalArgumentException(problem);
		}
	}
}
