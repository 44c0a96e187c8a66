/*
 * Decodes an event-state XML document and applies it to the widgets in devices. During parsing, ev
 * elements are keyed by a device code and kept in eventValues, while var and cal elements fill the
 * global level and time tables. Text chunks longer than 30 characters are kept in order as up to
 * five hex banks. After parsing, the caller sets devices and calls computeStates, which walks
 * every entry and sets timestamp, dim, alert, value and status fields by device type. Each
 * constructed handler replaces AppConfig's two 32-slot tables with new zeroed arrays.
 */
package com.evredex.client.parser;

import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventStateHandler extends DefaultHandler
{
	public Map<String, WeatherCell> devices;
	/**
	 * Device code mapped to the gmt, v1 and v2 attribute strings of the last ev element for that
	 * code; a later ev with the same code overwrites the earlier one.
	 */
	Map<String, Map<String, String>> eventValues;
	/**
	 * Number of long text chunks read so far; banks above bank0 are only read when it is greater
	 * than 1.
	 */
	int textIndex;
	String bank0;
	String bank1;
	String bank2;
	String bank3;
	String bank4;
	public EventStateHandler()
	{
		textIndex = 0;
		eventValues = new HashMap<String, Map<String, String>>();	
		AppConfig.levelTable = new int[32];
		AppConfig.timeTable = new long[32];
	}
	
	/**
	 * Must run after parsing, since it reads eventValues and the banks. A folder (type 2) updates
	 * each child and then sets its own alertCount to the sum of its children's positive alertCount
	 * values; any other entry is updated directly.
	 */
	public void computeStates()
	{
		for (Map.Entry<String, WeatherCell> c : devices.entrySet())
		{
			WeatherCell device = c.getValue();
			if (device.type == 2)
			{
				// a folder sums up the counters of its children
				device.alertCount = 0;
				for (WeatherCell child : device.children)
				{
					applyState(child);
					if (child.alertCount > 0)device.alertCount += child.alertCount;
				}
			}
			else applyState(device);
		}
	}
    /**
     * Any exception while decoding one device is caught below and printed, so that device keeps
     * whatever fields were set before the failure and the remaining devices are still updated.
     */
    void applyState(WeatherCell device)
    {
    	try
    	{
	    	if (device.type == 7)
	    	{
	    		//thermostat widget state
	    		device.sensor.applyValues(eventValues);
	    	}
	    	else if (device.type == 5)
	    	{
	    		//macro widget state
	    		device.timestamp = 1;
	    	}
	    	else if (device.type == 0)
	    	{
	    		//iphotos widget viewer
	    		device.timestamp = 1;
	    	}
	    	else if (device.type == 4 || device.type == 8)
	    	{
	    		//module widget state
	    		int col = device.deviceCode.charAt(0) - 65;
				// The device code is a letter and a number. Each letter covers four hex characters
				// (two bytes) of a bank; numbers 1 to 8 map to bits 0 to 7 of the first byte, and
				// 9 to 16 to bits 0 to 7 of the second. For B3, col 1 and n 3 give cnt 4 and byt
				// 2, so bit 2 of characters 4 and 5 of bank0 is the on state; for A12, cnt is 2
				// and byt is 3.
				int n = Integer.parseInt(device.deviceCode.substring(1));
				int cnt = col * 4 + (n > 8? 2: 0);
				int byt = n - (n > 8? 9: 1);
				String hex = bank0.substring(cnt, cnt + 2);
				int dec = Integer.parseInt(hex, 16);
				device.timestamp = (dec >> byt) & 1;
				// a level strictly between 0 and 100 is kept as is
				if (!(device.dimLevel < 100 & device.dimLevel > 0)) device.dimLevel = device.timestamp > 0? 100: 0;
				// Only protocol 6 devices, and only when more than one bank was read, take their
				// on state from bank1 instead of bank0.
				if (textIndex > 1)
				{
					if (device.protocol == 6)
					{
						col = device.deviceCode.charAt(0) - 65;
						n = Integer.valueOf(device.deviceCode.substring(1));
						cnt = col * 4 + (n > 8 ? 2 : 0);
						byt = n - (n > 8 ? 9 : 1);
						// zwaveStatus starts at 1 and adds 2, 4 and 8 when the same bit is set in
						// bank2, bank3 and bank4, so it ranges from 1 to 15; with all three bits
						// set it is 15.
						device.zwaveStatus = 1;
						dec = Integer.parseInt(bank1.substring(cnt, cnt + 2), 16);
						device.timestamp = (dec >> byt) & 1;
						dec = Integer.parseInt(bank2.substring(cnt, cnt + 2), 16);
						device.zwaveStatus += ((dec >> byt) & 1) * 2;
						dec = Integer.parseInt(bank3.substring(cnt, cnt + 2), 16);
						device.zwaveStatus += ((dec >> byt) & 1) * 4;
						dec = Integer.parseInt(bank4.substring(cnt, cnt + 2), 16);
						device.zwaveStatus += ((dec >> byt) & 1) * 8;	
					}
				}
	    	}
	    	else if (device.type == 6)
	    	{
		    	//command module state
		    	Map<String, String> item;
		    	item = eventValues.get(device.onCode);
		    	if (item != null)device.onCommandTime = Integer.parseInt(item.get("gmt"));
		    	item = eventValues.get(device.offCode);
		    	if (item != null)device.offCommandTime = Integer.parseInt(item.get("gmt"));
		    	// Times without a matching event keep their previous value. The difference is
		    	// positive when the on command's gmt is later, negative when the off command's is,
		    	// and zero when they are equal.
		    	device.timestamp = device.onCommandTime - device.offCommandTime;
	    	}
	    	else
	    	{
		    	Map<String, String> item;
		    	item = eventValues.get(device.deviceCode);
		    	// Reset first so a device with no ev entry ends with timestamp 0 and no alert.
		    	device.timestamp = 0;
		    	device.alertCount = 0;
		    	if (item != null)
		    	{
			    	device.timestamp = Integer.parseInt(item.get("gmt"));
			    	float value = 0;
			    	switch (device.type)
			    	{
			    	case 3: 
			    		// A transmitter counts as one alert whenever its event time is positive.
			    		if (device.timestamp > 0)device.alertCount = 1;
			    		if (textIndex > 1)
						{
							// Codes starting with Z carry the letter and number one position
							// later, so ZB3 reads the same bank position as B3: characters 4 and
							// 5, bit 2.
							if (device.deviceCode.substring(0, 1).equalsIgnoreCase("Z"))
							{
								int col = device.deviceCode.charAt(1) - 65;
								int n = Integer.valueOf(device.deviceCode.substring(2));
								int cnt = col * 4 + (n > 8 ? 2 : 0);
								int byt = n - (n > 8 ? 9 : 1);
								int dec;
								device.zwaveStatus = 1;
								dec = Integer.parseInt(bank1.substring(cnt, cnt + 2), 16);
								dec = Integer.parseInt(bank2.substring(cnt, cnt + 2), 16);
								device.zwaveStatus += ((dec >> byt) & 1) * 2;
								dec = Integer.parseInt(bank3.substring(cnt, cnt + 2), 16);
								device.zwaveStatus += ((dec >> byt) & 1) * 4;
								dec = Integer.parseInt(bank4.substring(cnt, cnt + 2), 16);
								device.zwaveStatus += ((dec >> byt) & 1) * 8;
							}
						}
			    		break;
			    	case 11: 
			    		// Stores v1 divided by 10 and v2 unchanged, so a v1 of 215 gives 21.5.
			    		// Float.parseFloat throws when v1 or v2 was absent, and the catch below
			    		// prints it.
			    		value = Float.parseFloat(item.get("v1"));
			    		device.valueA = value / 10;
			    		value = (Float.parseFloat(item.get("v2")));
			    		device.valueB = value;
			    		break;
			    	case 12: 
			    		value = Float.parseFloat(item.get("v1"));
			    		device.valueA = value/10;
			    		value = (Float.parseFloat(item.get("v2")));
			    		// v2 is multiplied by 3 here, and by 2 for type 13 below.
			    		device.valueB = value * 3;
			    		break;
			    	case 13: 
			    		value = Float.parseFloat(item.get("v1"));
			    		device.valueA = value;
			    		value = (Float.parseFloat(item.get("v2")));
			    		device.valueB = value * 2;
			    		break;
			    	case 14: 
			    		value = Float.parseFloat(item.get("v1"));
			    		device.valueA = value;
			    		value = (Float.parseFloat(item.get("v2")));
			    		device.valueB = value;
			    		break;
			    	case 15: 
			    		value = Float.parseFloat(item.get("v1"));
			    		// Both values are scaled down by 10 here. For PZ codes with more than one
			    		// bank read, the lines below undo the first scaling and divide v2 again,
			    		// so a v1 of 1500 and a v2 of 2300 end as 1500 and 23.
			    		device.valueA = value / 10;
			    		value = (Float.parseFloat(item.get("v2")));
			    		device.valueB = value / 10;
			    		if (textIndex > 1)
						{
							if (device.deviceCode.substring(0, 2).equalsIgnoreCase("PZ"))
							{
								// PZ codes hold the letter at index 2 and the number from index 3
								// on, so PZB3 maps to the same bank position as B3.
								int col = device.deviceCode.charAt(2) - 65;
								int n = Integer.valueOf(device.deviceCode.substring(3));
								int cnt = col * 4 + (n > 8 ? 2 : 0);
								int byt = n - (n > 8 ? 9 : 1);
								int dec;
								device.zwaveStatus = 1;
								dec = Integer.parseInt(bank1.substring(cnt, cnt + 2), 16);
								dec = Integer.parseInt(bank2.substring(cnt, cnt + 2), 16);
								device.zwaveStatus += ((dec >> byt) & 1) * 2;
								dec = Integer.parseInt(bank3.substring(cnt, cnt + 2), 16);
								device.zwaveStatus += ((dec >> byt) & 1) * 4;
								dec = Integer.parseInt(bank4.substring(cnt, cnt + 2), 16);
								device.zwaveStatus += ((dec >> byt) & 1) * 8;
								device.valueA *= 10;
								device.valueB /= 10;
							}
						}
			    		break;
			    	}
		    	}
	    	}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
	@Override
	public void characters(char[] ch, int start, int length)throws SAXException 
	{
		// Only chunks longer than 30 characters count as banks; shorter text, such as whitespace
		// between elements, is ignored. Chunks past the fifth still raise textIndex but are not
		// stored.
		if (length > 30)
		{
			switch (textIndex)
			{
				case 0 : 
					bank0 = String.valueOf(ch, start, length);
					break;
				case 1 : 
					bank1 = String.valueOf(ch, start, length);
					break;
				case 2 : 
					bank2 = String.valueOf(ch, start, length);
					break;
				case 3 : 
					bank3 = String.valueOf(ch, start, length);
					break;
				case 4 : 
					bank4 = String.valueOf(ch, start, length);
					break;
			}
			textIndex++;
		}
		super.characters(ch, start, length);
	}
	@Override
    public void endDocument() throws SAXException 
    {
    	super.endDocument();
    }
	@Override
	public void endElement(String uri,String localName,String qName)throws SAXException {
		
		super.endElement(uri, localName, qName);
	}
	@Override
    public void startDocument() throws SAXException 
    {
    	super.startDocument();
    }
	@Override
	public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException 
	{
		if (qName.equals("ev"))
		{
			// For types 4, 9 and 18 to 20, the numeric id becomes a letter and a number, 16 per
			// letter. For example, id 18 gives 18 % 16 + 1 = 3 and 65 + (18 >> 4) = 66, B, so B3.
			// Type 9 adds _OFF, type 18 prefixes PZ, and types 19 and 20 prefix Z, with 20 also
			// adding _OFF. The other listed types prefix the raw id with two letters; unlisted
			// types leave id null, so the event is dropped.
			int type = Integer.parseInt(attributes.getValue("type"));
			String id = null;
			switch(type)
			{
				case 1 : id = "XS" + attributes.getValue("id"); break;
				case 2 : id = "VS" + attributes.getValue("id"); break;
				case 4 : 
					int n = Integer.parseInt(attributes.getValue("id"));
					int l = (n) % 16 + 1;
					int c = 65 + (n >> 4);
					id = String.valueOf((char) c) + String.valueOf(l); 
					break;
				case 5 : id = "TS" + attributes.getValue("id"); break;
				case 6 : id = "CS" + attributes.getValue("id"); break;
				case 7 : id = "OS" + attributes.getValue("id"); break;
				case 8 : id = "VR" + attributes.getValue("id"); break;
				case 9 : 
					n = Integer.parseInt(attributes.getValue("id"));
					l = (n) % 16 + 1;
					c = 65 + (n >> 4);
					id = String.valueOf((char) c) + String.valueOf(l) + "_OFF"; 
					break;
				case 10 : id = "WS" + attributes.getValue("id"); break;
				case 11 : id = "DS" + attributes.getValue("id"); break;
				case 12 : id = "DR" + attributes.getValue("id"); break;
				case 13 : id = "DX" + attributes.getValue("id"); break;
				case 15 : id = "TT" + attributes.getValue("id"); break;
				case 16 : id = "TC" + attributes.getValue("id"); break;
				case 18 :
					n = Integer.parseInt(attributes.getValue("id"));
					l = (n) % 16 + 1;
					c = 65 + (n >> 4);
					id = "PZ" + String.valueOf((char) c)  + String.valueOf(l);
					break;
				case 19 :
					n = Integer.parseInt(attributes.getValue("id"));
					l = (n) % 16 + 1;
					c = 65 + (n >> 4);
					id = "Z" + String.valueOf((char) c)  + String.valueOf(l);
					break;
				case 20 :
					n = Integer.parseInt(attributes.getValue("id"));
					l = (n) % 16 + 1;
					c = 65 + (n >> 4);
					id = "Z" + String.valueOf((char) c)  + String.valueOf(l) + "_OFF"; 
					break;
			}
			if (id != null)
			{
				Map<String, String> map = new HashMap<String, String>();
				String gmt = attributes.getValue("gmt");
				map.put("gmt", gmt);
				map.put("v1", attributes.getValue("v1"));
				map.put("v2", attributes.getValue("v2"));
				eventValues.put(id, map);
			}
		}
		else if (qName.equals("var"))
		{
			int n = Integer.parseInt(attributes.getValue("num"));
			int v = Integer.parseInt(attributes.getValue("val"));
			// num is used as a 0-based index into the 32-slot levelTable; a value outside 0 to 31
			// throws ArrayIndexOutOfBoundsException and ends the parse.
			AppConfig.levelTable[n] = v;
		}
		else if (qName.equals("cal"))
		{
			// cal numbers are 1-based, so num 1 fills slot 0; the first two characters of val are
			// skipped and the rest is read as hexadecimal.
			int n = Integer.parseInt(attributes.getValue("num")) - 1;
			long v = Long.parseLong(attributes.getValue("val").substring(2), 16);
			AppConfig.timeTable[n] = v;
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
