package com.dalnonex.makeapptouchtestable.instrument;

import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;

import java.util.Map;

/**
 * Represents a build command as it's stored in the Eclipse project .project file,
 * and provides functionality to convert it to an XML node.
 *
 */
public class BuildCommand {

	private final String name;

	private final String[] triggers;

	private final Map<String, String> arguments;

	/**
	 * Built on the first toXmlNode call and returned unchanged afterwards, even if a different
	 * document is passed in.
	 */
	private XmlNode buildCommandNode = null;

	/**
	 * Constructor
	 *
	 * @param name
	 *            the name of the build command
	 * @param triggers
	 *            the list of triggers for the associated builder
	 * @param arguments
	 *            the build command's arguments
	 */
	public BuildCommand(String name, String[] triggers,
			Map<String, String> arguments) {
		this.name = name;
		this.triggers = triggers;
		this.arguments = arguments;
	}

	/**
	 * Get the name of this builder.
	 *
	 * @return the name of the builder
	 */
	public String getName() {
		return name;
	}

	/**
	 * Builds and returns the &lt;buildCommand&gt; XML representation of the
	 * current object.
	 *
	 * @param doc
	 * @return the &lt;buildCommand&gt; XML representation of the current object
	 */
	public XmlNode toXmlNode(XmlDocument doc) {
		if (buildCommandNode == null) {
			buildCommandNode = new XmlNode(doc.createElement("buildCommand"));
			XmlNode nameNode = new XmlNode(doc.createElement("name"));
			nameNode.setTextContent(name);
			buildCommandNode.appendChild(nameNode);
			if (triggers != null) {
				XmlNode triggersNode = new XmlNode(doc.createElement("triggers"));
				// Every trigger is followed by a comma: {"full","auto"} gives "full,auto,". An
				// empty array gives an empty triggers element.
				String triggerText = "";
				for (String trigger : triggers)
					triggerText += trigger + ",";
				triggersNode.setTextContent(triggerText);
				buildCommandNode.appendChild(triggersNode);
			}

			// A null map leaves out the arguments element, while an empty map writes an empty one.
			// Each entry becomes a dictionary holding key and value, in the map's iteration order.
			if (arguments != null) {
				XmlNode argumentsNode = new XmlNode(doc.createElement("arguments"));

				// Add each key/value pair
				for (Map.Entry<String, String> argument : arguments.entrySet()) {
					XmlNode dictionaryNode = new XmlNode(doc.createElement("dictionary"));
					XmlNode keyNode = new XmlNode(doc.createElement("key"));
					XmlNode valueNode = new XmlNode(doc.createElement("value"));
					final String key = argument.getKey();
					final String value = argument.getValue();
					keyNode.setTextContent(key);
					valueNode.setTextContent(value);
					dictionaryNode.appendChild(keyNode);
					dictionaryNode.appendChild(valueNode);
					argumentsNode.appendChild(dictionaryNode);
				}
				buildCommandNode.appendChild(argumentsNode);
			}
		}
		return buildCommandNode;
	}
}
