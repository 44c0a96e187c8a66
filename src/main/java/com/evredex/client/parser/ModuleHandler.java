/*
 * Builds the devices map from a module-list XML document. Each opening e, m or thermostat1 element
 * creates a WeatherCell in current and sets its type, code and key from the attributes, and any
 * text inside it is appended to its label. Its closing tag files it under a folder entry keyed
 * folder_ plus the folder name, or else under its own name, and then clears current. An e element
 * whose t value matches none of the tested strings gets type -1.
 */
package com.evredex.client.parser;

import com.evredex.model.WeatherCell;
import com.evredex.model.SensorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ModuleHandler extends DefaultHandler 
{
	public Map<String, WeatherCell> devices = new HashMap<String, WeatherCell>();
	WeatherCell current;
	/**
	 * Gives each thermostat a sequential key, thermostat_0, thermostat_1 and so on, in document
	 * order.
	 */
	int thermostatCount = 0;
    @Override
    public void characters(char[] ch,int start,int length) throws SAXException 
    {
    	// Text reaches a label only while an element is open, since current is cleared when it
    	// closes.
    	if (current != null) current.label += String.valueOf(ch, start, length);
    	super.characters(ch, start, length);
    }
    @Override
    public void endDocument() throws SAXException 
    {
    	super.endDocument();
    }
    @Override
    public void endElement(String uri, String localName, String qName)throws SAXException {
    	
    	if (qName.equals("e") || qName.equals("m") || qName.equals("thermostat1"))
    	{
    		if (current.folderName != null)
    		{
    			String label = "folder_" + current.folderName;
				WeatherCell folder = devices.get(label);
				if (folder != null)
				{
					// Folders are capped at six children; further members of the same folder are
					// neither added here nor stored under their own names.
					if (folder.children.size() < 6)
					{
						folder.children.add(current);
					}
				}
				else
				{
					folder = new WeatherCell();
					folder.type = 2;
					folder.label = current.folderName;
					folder.id = "folder.png";
					folder.name = label;
					folder.children = new ArrayList<WeatherCell>();
					folder.children.add(current);
					devices.put(label, folder);
				}
    		}
    		else if (current.name != null)devices.put(current.name, current);
    		// Clearing current keeps text between elements out of the previous label.
    		current = null;
    	}
    	super.endElement(uri, localName, qName);
    }
    @Override
    public void startDocument() throws SAXException {
    	super.startDocument();
    }
    @Override
    public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException 
    {
    	if (qName.equals("e"))
    	{
    		current = new WeatherCell();
    		String t = attributes.getValue("t");
    		
    		current.id = attributes.getValue("i");
    		if (attributes.getValue("f") != null)current.folderName = attributes.getValue("f");
    		// Each recognised t value sets the type number that EventStateHandler.applyState
    		// switches on: 6 for paired commands, 3 for transmitters, 4 or 8 for receivers, and 11
    		// to 15 for sensors.
    		if (t.equals("COMMANDE2"))
    		{
    			current.type = 6;
    			current.onCode = attributes.getValue("c1");
    			current.offCode = attributes.getValue("c2");
    			// The key joins both command codes, so each pair of on and off codes maps to one
    			// entry.
    			current.name = "module_cmd_" + current.onCode + current.offCode;
    		}
    		
    		else if (t.equals("transmitter"))
    		{
    			current.type = 3;
    			current.deviceCode = attributes.getValue("c");
    			current.name = "module_alert_" + current.deviceCode;
    		}
    		else if (t.equals("receiverX10") || t.equals("receiverXDom"))
    		{
    			// Receivers become type 8 only when m2 equals the string tested here, and type 4
    			// otherwise; both get their on/off bit from the event banks.
    			current.type = attributes.getValue("m2") != null 
    					&& attributes.getValue("m2").equals("Chacon_dim")?8 
    					: 4;
				current.deviceCode = attributes.getValue("c");
    			if (attributes.getValue("p") != null)
    				current.protocol = Integer.parseInt(attributes.getValue("p"));
    			else current.protocol = 0;
				// The protocol is part of the key, so the same code under two protocols gives two
				// entries; a missing p counts as protocol 0.
				current.name = "module_action_" + current.deviceCode 
						+ "_" + current.protocol;
				// Missing or empty o1, o2 and o3 values are all stored as null.
				if (attributes.getValue("o1") == null 
						|| attributes.getValue("o1").equalsIgnoreCase(""))
				{
					current.onLabel = null;
				}
				else
				{
					current.onLabel = attributes.getValue("o1");
				}
				if (attributes.getValue("o2") == null 
						|| attributes.getValue("o2").equalsIgnoreCase(""))
				{
					current.offLabel = null;
				}
				else
				{
					current.offLabel = attributes.getValue("o2");
				}
				if (attributes.getValue("o3") == null 
						|| attributes.getValue("o3").equalsIgnoreCase(""))
				{
					current.middleLabel = null;
				}
				else
				{
					current.middleLabel = attributes.getValue("o3");
				}
    		}
    		else if (t.equals("temperature"))
    		{
    			current.type = 11;
    			current.deviceCode = attributes.getValue("c");
    			// All five sensor kinds share the module_tt_ prefix, so two unfoldered sensors
    			// with the same code but different kinds end up under one key, with the later one
    			// replacing the earlier.
    			current.name = "module_tt_" + current.deviceCode;
    		}
    		else if (t.equals("wind"))
    		{
    			current.type = 12;
    			current.deviceCode = attributes.getValue("c");
    			current.name = "module_tt_" + current.deviceCode;
    		}
    		else if (t.equals("rain"))
    		{
    			current.type = 13;
    			current.deviceCode = attributes.getValue("c");
    			current.name = "module_tt_" + current.deviceCode;
    		}
    		else if (t.equals("light"))
    		{
    			current.type = 14;
    			current.deviceCode = attributes.getValue("c");
    			current.name = "module_tt_" + current.deviceCode;
    		}
    		else if (t.equals("power"))
    		{
    			current.type = 15;
    			current.deviceCode = attributes.getValue("c");
    			current.name = "module_tt_" + current.deviceCode;
    		}
    		else current.type = -1;
    	}
    	else if (qName.equals("m"))
    	{
    		current = new WeatherCell();
    		current.type = 5;
			if (attributes.getValue("icon") != null)
				current.id = attributes.getValue("icon");
			else current.id = "logoMacro_Scenario.png";
			// Macros start at timestamp 100, and applyState sets it to 1.
			current.timestamp = 100;
			current.deviceCode = attributes.getValue("id");
			current.name = "macro_" + current.deviceCode;
			if (attributes.getValue("f") != null)
				current.folderName = attributes.getValue("f");
    	}
    	else if (qName.equals("thermostat1"))
    	{
    		current = new WeatherCell();
    		current.type = 7;
    		current.timestamp = 100;
    		// The key comes from the running count rather than from any attribute, so keys depend
    		// on document order.
    		current.name = "thermostat_" + String.valueOf(thermostatCount);
    		current.sensor = new SensorData();
    		// The label is whatever SensorData.parseRecord returns for the data attribute; any
    		// text inside the element is appended after it.
    		current.label = current.sensor.parseRecord(
    				attributes.getValue("data"));
    		current.id = "logotype_Thermostat.png";
    		thermostatCount++;
    	}
    	super.startElement(uri, localName, qName, attributes);
    }
}
