/*
 * Turns an XML stream into nested JSONObjects through a pull parser, using one shared, lazily
 * created instance. readElement recurses once per start tag and returns either a JSONObject of its
 * children or its text.
 */
package com.tornelor.fast.utils;

import android.util.Xml;

import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StreamParser {

	private static StreamParser instance;

	public static StreamParser getInstance() {

		if (instance == null)
			instance = new StreamParser();

		return instance;
	}

	// Reads an XML document into {root: children by name, or the trimmed text of a leaf}
	public JSONObject parse(InputStream stream) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		// Moves to the root start tag, skipping whitespace, and throws if other text comes first.
		parser.nextTag();

		JSONObject result = new JSONObject();
		result.put(parser.getName(), readElement(parser));

		return result;
	}

	private Object readElement(XmlPullParser parser) throws Exception {
		JSONObject children = null;
		StringBuilder text = new StringBuilder();

		// Nested calls consume their own end tags, so the first END_TAG met here closes this
		// element.
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (children == null)
					children = new JSONObject();

				String name = parser.getName();
				// A repeated child name overwrites the earlier value, so the last sibling wins.
				children.put(name, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document");
			}
		}

		// Text beside child elements is dropped, and an empty element gives "". For example,
		// <a><b> x </b></a> yields {"a":{"b":"x"}}.
		return children != null ? children : text.toString().trim();
	}

}
