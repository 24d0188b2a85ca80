/*
 * Turns the server's XML login reply into a SurveyParser holding the user name, the identity alias
 * and one SyncItem per Survey element. Instances are only made inside parse, which fills the
 * fields directly. Callers then read them through the getters. An empty surveys list means the
 * reply held no Survey elements.
 */
package surveys;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import msp.SyncItem;

/**
 * Reads the login reply: the user's name and alias, and one Survey element per company.
 */
public class SurveyParser {
	private final ArrayList<SyncItem> surveys = new ArrayList<SyncItem>();
	private String username;
	private String identityAlias;

	/**
	 * Throws on malformed XML and on a reply whose stat is not "ok".
	 */
	public static SurveyParser parse(String xml) throws Exception {
		// The root element carries stat, username and identityAlias as attributes.
		Element response = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		if (!"ok".equals(response.getAttribute("stat"))) {
			throw new Exception("Login refused: " + response.getAttribute("stat"));
		}
		SurveyParser parser = new SurveyParser();
		// DOM getAttribute returns an empty string for a missing attribute, never null, so these
		// fields and the SyncItem arguments are empty rather than null when the server omits them.
		parser.username = response.getAttribute("username");
		parser.identityAlias = response.getAttribute("identityAlias");
		// getElementsByTagName finds Survey elements at any depth below the root, in document
		// order, not only direct children.
		NodeList items = response.getElementsByTagName("Survey");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			parser.surveys.add(new SyncItem(item.getAttribute("url"), item.getAttribute("mspName"),
					item.getAttribute("mspEmail"), item.getAttribute("mspPhone"), item.getAttribute("mspId")));
		}
		return parser;
	}

	public ArrayList<SyncItem> getSurveys() {
		return surveys;
	}

	public String getUsername() {
		return username;
	}

	public String getIdentityAlias() {
		return identityAlias;
	}
}
