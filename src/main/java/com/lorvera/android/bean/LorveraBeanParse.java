package com.lorvera.android.bean;

import com.lorvera.android.tools.LorveraLogController;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * LorveraBeanParse.java
 * @description Parse input stream to LorveraBean
 */
public class LorveraBeanParse {
	/**
	 * Parse the ad response stream and close it.
	 * @param inputStream
	 * @return bean object, or null when the stream is null
	 */
	public LorveraBean parse(InputStream inputStream) {
		// Null only when there is no stream; a parse failure still returns a bean, with its fields
		// unset.
		LorveraBean lorveraBean = null;
		if (inputStream == null) {
			return lorveraBean;
		}

		try {
			// Created before parsing so that the catch below returns this bean, not null.
			lorveraBean = new LorveraBean();

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse external entities where the parser supports it
			try {
				// Each feature is best effort: an unsupported one is logged and parsing goes on.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				LorveraLogController.debug("[LorveraBeanParse] external entity features unsupported");
			}
			// Limit entity expansion where the parser supports it
			try {
				dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			} catch (ParserConfigurationException e) {
				LorveraLogController.debug("[LorveraBeanParse] secure processing feature unsupported");
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// Any external entity or DTD is answered with empty input, so nothing is loaded from
			// outside the response.
			dBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document document = dBuilder.parse(inputStream);

			String id = parseNode(document, "id");
			String width = parseNode(document, "width");
			String height = parseNode(document, "height");
			String campaignType = parseNode(document, "type");
			String img = parseNode(document, "img");
			String html = parseNode(document, "html");
			String video = parseNode(document, "video");
			String url = parseNode(document, "url");
			String config = parseNode(document, "config");
			String message = parseNode(document, "message");
			String content = parseNode(document, "content");
			String confirm = parseNode(document, "confirm");
			String cancel = parseNode(document, "cancel");

			lorveraBean.id = id;
			lorveraBean.width = width;
			lorveraBean.height = height;
			lorveraBean.campaignType = campaignType;
			lorveraBean.img = img;
			lorveraBean.html = html;
			lorveraBean.videoUrl = video;
			lorveraBean.url = url;
			// A config or message element that is present but blank clears the dialog: content
			// becomes "" and both buttons null. An absent element (null) does not.
			if ((config != null && config.trim().length() == 0)
					|| (message != null && message.trim().length() == 0)) {
				lorveraBean.content = "";
				lorveraBean.cancel = null;
				lorveraBean.confirm = null;
			} else {
				lorveraBean.content = content;
				lorveraBean.cancel = cancel;
				lorveraBean.confirm = confirm;
			}

		} catch (Exception e) {
			LorveraLogController.error("[LorveraBeanParse] parse()", e);
		}
		// Closed on both the success and the failure path; this method owns the stream.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				LorveraLogController.error("[LorveraBeanParse] close()", e);
			}
		}

		return lorveraBean;
	}

	/**
	 * parse text in xml node
	 * @param document
	 * @param tagName
	 * @return concatenated text of all matching nodes, or null if none match
	 */
	protected static String parseNode(Document document, String tagName) {
		// Matches at any depth. Null means no element matched; "" means one matched with no text.
		// Two <id> elements holding "1" and "2" give "12".
		String result = null;
		NodeList nodeList = document.getElementsByTagName(tagName);

		for (int i = 0, listLength = nodeList.getLength(); i < listLength; i++) {
			Node node = nodeList.item(i);
			if (result == null) {
				result = "";
			}
			result += traverseNodes(node);
		}
		return result;
	}

	/**
	 * loop to extract text in xml node
	 * @param node
	 * @return
	 */
	protected static String traverseNodes(final Node node) {
		// Depth first, so the text of nested elements is joined in document order.
		NodeList nodeList = node.getChildNodes();
		String text = "";

		if (nodeList != null) {
			for (int i = 0, length = nodeList.getLength(); i < length; i++) {
				Node child = nodeList.item(i);
				// Element children have no value of their own; only their text is taken.
				if (child.getNodeValue() != null) {
					text += child.getNodeValue();
				}
				text += traverseNodes(child);
			}
		}
		return text;
	}
}
