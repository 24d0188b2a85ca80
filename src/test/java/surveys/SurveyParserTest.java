/*
 * Checks that SurveyParser reads an ok login reply, including escaped attributes, and throws on
 * anything else.
 */
package surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SurveyParserTest {

	private static void assertRefused(String xml) {
		try {
			SurveyParser.parse(xml);
			// fail() throws an AssertionError, which is an Error rather than an Exception, so the
			// catch below does not swallow it.
			fail("Parsed: " + xml);
		} catch (Exception expected) {
			// refused
		}
	}

	@Test
	public void loginRepliesAreReadOrRefused() throws Exception {
		SurveyParser parser = SurveyParser.parse("<Response stat=\"ok\" username=\"ann@example.com\" identityAlias=\"Ann\">"
				+ "<Survey url=\"http://a/company/acme\" mspName=\"A &amp; B\" mspEmail=\"e\" mspPhone=\"p\" mspId=\"acme\"/></Response>");
		assertEquals("ann@example.com", parser.getUsername());
		assertEquals(1, parser.getSurveys().size());
		assertEquals("A & B", parser.getSurveys().get(0).getMspName());

		// Truncated XML, JSON, and an authenticationFailure reply in the form JobServer sends must
		// all throw.
		assertRefused("<Response stat=\"ok\"><Survey url=");
		assertRefused("{\"dataset\":{}}");
		assertRefused("<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>");
	}
}
