/*
 * Parses camera configuration XML with SAX. It creates one camera cell per other_camera element
 * and fills its label, url, command and alias fields from the child elements. Each start tag
 * clears the shared text buffer, characters appends to it, and endElement copies it into the
 * matching field of the camera created most recently. The cameras map is only read here, so it
 * must be assigned before parsing. cameraIndex keeps counting across documents parsed by the same
 * handler.
 */
package com.evredex.client.parser;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.evredex.model.Camera;
import com.evredex.model.WeatherCell;

public class CameraConfigHandler extends DefaultHandler {
	
	public Map<String, WeatherCell> cameras;
	
	Camera camera;
	
	String text;
	
	int cameraIndex=0;
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text node in several chunks, so the chunks are appended rather than
		// assigned.
		this.text+=String.valueOf(ch, start, length);
		super.characters(ch, start, length);
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Unknown tags are ignored. Known tags are expected inside an other_camera element,
		// because before the first one camera is still null.
		if (qName.equals("label")) camera.label=this.text; 
		else if (qName.equals("url")) camera.cameraUrl=this.text;
		else if (qName.equals("commandUp")) camera.commandUp=this.text;
		else if (qName.equals("commandDown")) camera.commandDown=this.text;
		else if (qName.equals("commandLeft")) camera.commandLeft=this.text;
		else if (qName.equals("commandRight")) camera.commandRight=this.text;
		else if (qName.equals("commandZoomIn")) camera.commandZoomIn=this.text;
		else if (qName.equals("commandZoomOut")) camera.commandZoomOut=this.text;
		else if (qName.equals("commandFunction1")) camera.commandFunction1=this.text;
		else if (qName.equals("commandFunction2")) camera.commandFunction2=this.text;
		else if (qName.equals("commandFunction3")) camera.commandFunction3=this.text;
		else if (qName.equals("commandFunction4")) camera.commandFunction4=this.text;
		else if (qName.equals("commandFunction5")) camera.commandFunction5=this.text;
		else if (qName.equals("commandFunction6")) camera.commandFunction6=this.text;
		else if (qName.equals("commandFunction7")) camera.commandFunction7=this.text;
		else if (qName.equals("commandFunction8")) camera.commandFunction8=this.text;
		else if (qName.equals("aliasFunction1")) camera.aliasFunction1=this.text;
		else if (qName.equals("aliasFunction2")) camera.aliasFunction2=this.text;
		else if (qName.equals("aliasFunction3")) camera.aliasFunction3=this.text;
		else if (qName.equals("aliasFunction4")) camera.aliasFunction4=this.text;
		else if (qName.equals("aliasFunction5")) camera.aliasFunction5=this.text;
		else if (qName.equals("aliasFunction6")) camera.aliasFunction6=this.text;
		else if (qName.equals("aliasFunction7")) camera.aliasFunction7=this.text;
		else if (qName.equals("aliasFunction8")) camera.aliasFunction8=this.text;
		
		super.endElement(uri, localName, qName);
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		if (qName.equals("other_camera")) {
			camera = new Camera();
			this.text="";
			camera.type = 9;
			camera.id = "logotype_camera.png";
			// Names run camera_other_0, camera_other_1 and so on, giving each camera a distinct
			// map key.
			camera.name="camera_other_"+this.cameraIndex;
			// A positive timestamp makes loadBitmap use the camera cache prefix and
			// iconUrl.
			camera.timestamp = 100;
			// The camera is stored before its children are read, and later endElement calls mutate
			// this same object in the map.
			this.cameras.put(camera.name, camera);
			this.cameraIndex++;
			
		}
		
		this.text="";
		super.startElement(uri, localName, qName, attributes);
	}


}
