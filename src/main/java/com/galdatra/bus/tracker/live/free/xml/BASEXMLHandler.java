package com.galdatra.bus.tracker.live.free.xml;

import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the NextBus XML feed parsers. Each one parses its feed in its constructor through init.
 */
public abstract class BASEXMLHandler extends DefaultHandler {

	/**
	 * The agency tag that the feed URLs name and that parsed routes are stamped with.
	 */
	public static String TA;

	/**
	 * Parses xml with getHandler(). The parser is namespace-aware, since the handlers match
	 * elements on localName.
	 */
	protected void init(String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), getHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract URL getURL();

	public abstract BASEXMLHandler getHandler();
}
