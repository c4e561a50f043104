/*
 * Parses a settings XML file with the JDK DOM parser into a settings id and a map from parameter
 * names to integers, kept in document order. read is the only way to build an instance, and the
 * getters return the parsed field values themselves. Parser and I/O errors come out as
 * HALException.
 */
package fr.m2m.hal.settings.data.full;

import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * HAL_fullSettingsData.xml: a root element with a settingsId attribute, holding
 * &lt;parameter name="..." value="integer"/&gt; elements.
 */
public class FullSettingsData implements IFullSettingsData
{
	private final int settingsId;
	private final Map<String, Integer> parameters;
	
	private FullSettingsData(int settingsId, Map<String, Integer> parameters)
	{
		this.settingsId = settingsId;
		this.parameters = parameters;
	}
	
	public static FullSettingsData read(File file)
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			Map<String, Integer> parameters = new LinkedHashMap<>();
			// getElementsByTagName matches parameter elements at any depth under the root, in
			// document order.
			NodeList nodes = root.getElementsByTagName("parameter");
			for (int i=0; i<nodes.getLength(); i++)
			{
				Element parameter = (Element) nodes.item(i);
				// A repeated name keeps its first position but takes the last value; a non-integer
				// value makes parseInt throw NumberFormatException, which the catch below does not
				// handle.
				parameters.put(parameter.getAttribute("name"), Integer.parseInt(parameter.getAttribute("value")));
			}
			// The settings id comes from the root element's attribute.
			return new FullSettingsData(Integer.parseInt(root.getAttribute("settingsId")), parameters);
		}
		catch (IOException | SAXException | ParserConfigurationException e) {throw new HALException(e);}
	}
	
	public int getSettingsId() {return settingsId;}
	
	public Map<String, Integer> getParameters() {return parameters;}
}
