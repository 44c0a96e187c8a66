/*
 * Decodes one colon-separated sensor record. parseRecord stores indices taken from it, then
 * applyValues resolves them through AppConfig's level and time tables and merges flags from an
 * item map, so the calls must come in that order.
 */
package com.evredex.model;

import java.util.Map;

public class SensorData {
	
	public long timeA;
	public long timeB;
	public long timeC;
	public float temperature;
	public float dayTarget;
	public float nightTarget;
	public int flags;
	public int mode;
	public int rain;
	public float uv;

	public int tempIndex;
	public int dayTargetIndex;
	public int nightTargetIndex;
	public int modeIndex;
	public int timeIndex;
	public int rainIndex;
	public int uvIndex;
	public int count;

	

	
	public String parseRecord(String data)
	{
		
		// The record needs at least twelve fields. Fields 2 and 8 are not read, and field 0 is
		// returned.
		String[] pieces = data.split(":");
		this.flags=(Integer.parseInt(pieces[1]))*4;
		this.tempIndex=Integer.parseInt(pieces[3]);
		this.dayTargetIndex=Integer.parseInt(pieces[4]);
		this.nightTargetIndex=Integer.parseInt(pieces[6]);
		this.modeIndex=Integer.parseInt(pieces[5]);
		this.timeIndex=Integer.parseInt(pieces[7]);
		this.rainIndex=Integer.parseInt(pieces[10]);
		this.uvIndex=Integer.parseInt(pieces[9]);
		this.count=Integer.parseInt(pieces[11]);

		return(pieces[0]);
		
		}
	
	public void applyValues(Map<String,  Map<String, String>> items)
	{
		// Levels are held in tenths: a table value of 215 gives 21.5.
		this.temperature=((float)AppConfig.levelTable[this.tempIndex])/10;
		this.dayTarget=((float)AppConfig.levelTable[this.dayTargetIndex])/10;
		this.nightTarget=((float)AppConfig.levelTable[this.nightTargetIndex])/10;
		this.mode=AppConfig.levelTable[this.modeIndex];
		// timeIndex must lie between 1 and the table length minus 2, since both neighbours are
		// read.
		this.timeA=AppConfig.timeTable[this.timeIndex-1];
		this.timeB=AppConfig.timeTable[this.timeIndex];
		this.timeC=AppConfig.timeTable[this.timeIndex+1];
		this.rain=AppConfig.levelTable[this.rainIndex];
		this.uv=(((float)AppConfig.levelTable[this.uvIndex])/10);
		
		String sensorKey = "TT"+String.valueOf(this.rainIndex);
		
		
		 Map<String, String> cellProperties = items.get(sensorKey);
		 if (cellProperties !=null){
			 // Only bit 4 of the old flags survives: flags 4 with v2 "2" gives 6, while flags 8
			 // with v2 "2" gives 2.
			 this.flags=(Integer.parseInt(cellProperties.get("v2")))+(this.flags&4);
		 }		
	}
	
}
