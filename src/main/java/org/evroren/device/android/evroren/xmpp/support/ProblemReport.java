/*
 * The text is fixed at construction and escaped for XML each time the child element is rendered,
 * so characters such as < or & in it cannot break the description or query element.
 */
package org.evroren.device.android.evroren.xmpp.support;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Set IQ that sends the user's text in the evroren:iq:problem_report namespace.
 */
public class ProblemReport extends IQ {
	private String mDescription;

	public ProblemReport(String description) {
		mDescription = description;
		setType(Type.SET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns=\"evroren:iq:problem_report\">");
		builder.append("<description>");
		builder.append(StringUtils.escapeForXML(mDescription));
		builder.append("</description>");
		builder.append("</query>");
		return builder.toString();
	}

}
