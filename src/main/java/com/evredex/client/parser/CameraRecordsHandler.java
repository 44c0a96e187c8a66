/*
 * Builds camera and photo entries from a parsed XML listing into the shared devices map. The
 * caller must set devices and refreshing before parsing. A cameras element stores the LAN and WAN
 * endpoints in AppConfig. Each camera element selects or creates the entry held in current, and
 * each later photo element is appended to that entry's group. On refresh an existing camera entry
 * is reused and emptied instead of replaced, while closing e, m or thermostat1 elements file
 * current under its folder or under its name.
 */
package com.evredex.client.parser;

import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;
import com.evredex.model.DeviceGroup;
import com.evredex.model.MediaItem;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CameraRecordsHandler extends DefaultHandler
{
	/**
	 * Camera being filled; photo elements rely on a camera element having come before them in the
	 * document.
	 */
	WeatherCell current;
	public Map<String, WeatherCell> devices;
	public Boolean refreshing;
    @Override
    public void characters(char[] ch, int start, int length)throws SAXException 
    {
    	super.characters(ch, start, length);
    }
    @Override
    public void endDocument() throws SAXException 
    {
    	super.endDocument();
    }
    @Override
    public void endElement(String uri, String localName, String qName)throws SAXException 
    {
        // Camera entries are stored when their element opens, so this grouping runs only for these
        // three element names.
        if (qName.equals("e") || qName.equals("m") || qName.equals("thermostat1"))
    	{
    		if (current.folderName != null)
    		{
    			String label = "folder_" + current.folderName;
				WeatherCell folder = devices.get(label);
				if (folder != null)
				{
					// A folder holds at most six children; a seventh entry for the same folder is
					// dropped and not stored anywhere else.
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
    	if (qName.equals("cameras"))
    	{
    		AppConfig.lanAddress = attributes.getValue("ip_lan");
    		AppConfig.wanAddress = attributes.getValue("ip_wan");
    		// Integer.parseInt throws NumberFormatException if either port attribute is missing or
    		// not a decimal number, which ends the parse.
    		AppConfig.lanPort = Integer.parseInt(attributes.getValue("port_lan"));
    		AppConfig.wanPort = Integer.parseInt(attributes.getValue("port_wan"));
    	}
    	else if (qName.equals("camera"))
    	{
    		// Refreshing keeps the object already in the map, keyed camera_ plus num, so its items
    		// are cleared and albumCount reset before the photos are added again.
    		if (refreshing && devices.containsKey("camera_" + attributes.getValue("num")))
    		{
    			current = devices.get("camera_" + attributes.getValue("num"));
    			current.group.items.clear();
    			current.group.albumCount = 0;
    		}
    		else
    		{
    			current = new WeatherCell();
    			current.label = "iPhotos";
    			current.type = 0;
    			current.id = "logotype_camera.png";
    			current.timestamp = 1;
    			current.cameraNumber = Integer.parseInt(attributes.getValue("num"));
    			current.name = "camera_" + attributes.getValue("num");
    			current.group = new DeviceGroup();
    			current.group.items = new ArrayList<MediaItem>();
    			current.group.camIp = Double.valueOf(attributes.getValue("camip"));
    			current.group.cameraId2 = attributes.getValue("cameraId2");
    			current.group.cameraId = attributes.getValue("cameraId");
    			current.group.sensitivity = attributes.getValue("sensitivity");
    			current.group.upnp = Integer.parseInt(attributes.getValue("upnp"));
    			current.group.cameraModel = Integer.parseInt(attributes.getValue("model"));
    			
    			// Overrides the 1 set above, so a newly stored camera entry starts with timestamp
    			// 100.
    			current.timestamp = 100;
    			devices.put(current.name, current);
    		}
    	}
    	else if (qName.equals("photo"))
    	{
    		MediaItem photo = new MediaItem();
    		photo.time = Integer.parseInt(attributes.getValue("time"));
    		photo.motion = Integer.parseInt(attributes.getValue("motion"));
    		photo.album = Integer.parseInt(attributes.getValue("album"));
    		
    		// albumCount is the sum of album values over the camera's photos since it was created
    		// or last cleared.
    		current.group.albumCount += photo.album;
    		
    		// With a video attribute, image and thumbnail share one .jpg URL built from it and
    		// videoUrl points at the matching .mp4; otherwise the URLs are query strings keyed by
    		// both camera ids and the photo time, and videoUrl stays null.
    		if (attributes.getValue("video") != null)
    		{
    			photo.imageUrl = AppConfig.videoUrl + attributes.getValue("video") + ".jpg";
    			photo.thumbnailUrl = AppConfig.videoUrl + attributes.getValue("video") + ".jpg";
    			photo.videoUrl = AppConfig.videoUrl + attributes.getValue("video") + ".mp4";
    		}
    		else
    		{
    			photo.videoUrl = null;
    			photo.imageUrl = AppConfig.photoUrl + "&camid=" + current.group.cameraId + "&camid2=" + current.group.cameraId2 + "&time=" + String.valueOf(photo.time) + "&download=1";
        		photo.thumbnailUrl = AppConfig.thumbnailUrl + "&camid=" + current.group.cameraId + "&camid2=" + current.group.cameraId2 + "&time=" + String.valueOf(photo.time) + "&download=1";
    		}
    		current.group.items.add(photo);
    	}
    	super.startElement(uri, localName, qName, attributes);
    }

}
