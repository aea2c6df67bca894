/*
 * Loads country display names and their values from a raw XML resource made of option elements. It
 * keeps a name-to-value map and an ordered list of names in static fields. getInstance must be
 * called first to store the Context that loadCountries uses to open the resource. getCountryValue
 * reads the map filled by the last load.
 */
package com.evlalix.sync.util;

import android.content.Context;

import com.evlalix.sync.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is be used to get country list and country name and value from
 * a raw XML resource.
 */
public class CountryList {

	public static ArrayList<String> countryNames = new ArrayList<String>();
	private static CountryList instance;
	private static Context context;
	private static HashMap<String, String> countries;

	private CountryList(Context appContext) {
		context = appContext;
	}

	/**
	 * Only the first Context is kept; later calls ignore ctx and return the same instance.
	 */
	public static CountryList getInstance(Context ctx) {
		if (instance == null) {
			instance = new CountryList(ctx);
		}
		return instance;
	}

	public static HashMap<String, String> loadCountries() {
		InputStream inputStream = context.getResources().openRawResource(
				R.raw.country);
		// Each load replaces the map and empties the list, so loading again does not duplicate
		// names.
		countries = new HashMap<String, String>();
		countries.clear();
		countryNames.clear();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			String name = null;
			String value = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Reads the "text" and "value" attributes of each option tag; a missing attribute
				// becomes null. For a duplicate name, the map keeps the last value, while the list
				// holds the name twice.
				if (eventType == XmlPullParser.START_TAG
						&& parser.getName().equalsIgnoreCase("option")) {
				    name = parser.getAttributeValue(null, "text");
				    value = parser.getAttributeValue(null, "value");
					countries.put(name, value);
					countryNames.add(name);
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			// A parse error keeps the entries read before it.
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return countries;
	}

	/**
	 * loadCountries must have run first, because until then countries is null.
	 */
	public String getCountryValue(String country) {
		return countries.get(country);
	}
}
