package com.evredex.model;

/**
 * An other camera (type 9): its stream address and the HTTP commands CameraConfigHandler reads.
 */
public class Camera extends WeatherCell {

	public String cameraUrl;
	public String commandUp, commandDown, commandLeft, commandRight;
	public String commandZoomIn, commandZoomOut;
	public String commandFunction1, commandFunction2, commandFunction3, commandFunction4;
	public String commandFunction5, commandFunction6, commandFunction7, commandFunction8;
	public String aliasFunction1, aliasFunction2, aliasFunction3, aliasFunction4;
	public String aliasFunction5, aliasFunction6, aliasFunction7, aliasFunction8;

}
