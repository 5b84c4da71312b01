/*
 * Checks StreamParser on a nested document and on three malformed inputs.
 */
package com.tornelor.fast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamParserTest {

	@Test
	public void parsesNestedElementsWithTrimmedText() throws Exception {
		JSONObject result = parse("<checkSubscription>\n<status> OK </status>\n"
				+ "<subscription><status>KO</status></subscription>\n</checkSubscription>");

		// Whitespace between tags vanishes because elements with children keep only their
		// children, and " OK " is trimmed. The expected key order relies on JSONObject keeping
		// insertion order.
		assertEquals("{\"checkSubscription\":{\"status\":\"OK\",\"subscription\":{\"status\":\"KO\"}}}",
				result.toString());
	}

	@Test
	public void malformedInputThrows() {
		for (String xml : new String[] { "<a><b>x</a>", "<a><b>x</b>", "not xml" }) {
			try {
				parse(xml);
				// fail throws an AssertionError, which is not an Exception, so it escapes the
				// empty catch.
				fail(xml);
			} catch (Exception e) {
			}
		}
	}

	private JSONObject parse(String xml) throws Exception {
		return StreamParser.getInstance().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

}
