/*
 * Parses the page read from the inherited connection and throws ProtocolException unless its first
 * title element contains the text XenServer.
 */
package fenberen.bss.enetworkmanagementsystem.modules.sensor.tester;

import com.veraxsystems.eNetworkManagementSystem.core.sensor.tester.URLServiceTester;

import java.io.IOException;
import java.net.ProtocolException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

public class CitrixXenTester extends URLServiceTester {
	@Override
	protected void scenario() throws IOException, ProtocolException {

		Source source = new Source(connection.getInputStream());
		Element title = source.getFirstElement("title");
		// A page without any title element fails the same way as one with the wrong title.
		if (title == null) {
			throw new ProtocolException();
		}
		String value = title.getContent().toString();

		// The match is a case-sensitive substring test, so "XenServer Login" passes but
		// "xenserver" fails.
		if (value == null || !value.contains("XenServer")) {
			throw new ProtocolException();
		}

	}

}
