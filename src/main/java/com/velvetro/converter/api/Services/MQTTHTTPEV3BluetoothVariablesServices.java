package com.velvetro.converter.api.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * 
 * Configuration files variables services for the MQTT to EV3 Bluetooth
 * 
 */
public class MQTTHTTPEV3BluetoothVariablesServices {

	/**
	 * Looks for the config file again on every call, first next to the class path directory and
	 * then in ../Micro_Services. The result holds a single "value" key.
	 */
	public JSONObject getMQTTHTTPEV3BluetoothVariables(String variableName)
			throws FileNotFoundException, IOException, ParseException {
		Properties prop = new Properties();
		String jarFile = null;
		String jarDirectory = null;
		int cutFileSeperator = 0;
		int cutPathSeparator = -1;
		// Used the java.class.path to get the folder
		jarFile = System.getProperty("java.class.path");
		// cutFileSeperator The class name, the folder name are in variable 
		// jarFile with the last file separator
		cutFileSeperator = jarFile.lastIndexOf(System.getProperty("file.separator"));
		jarDirectory = jarFile.substring(0, cutFileSeperator);
		cutPathSeparator = jarDirectory.lastIndexOf(File.pathSeparatorChar);
		// Same path cut as in the logger. For example, "lib/a.jar:/opt/conv/app.jar" gives
		// "/opt/conv", so the file looked for is "/opt/conv/Micro_Services/MQTTToEV3.cfg".
		jarDirectory = jarDirectory.substring((cutPathSeparator + 1), jarDirectory.length());
		// Finding the configuration file "MQTTToEV3" inside the "Micro_Services"
		// folder at the root of the converter
		File file = new File(jarDirectory + System.getProperty("file.separator") + "/Micro_Services/MQTTToEV3.cfg");
		if(file.exists() && !file.isDirectory()) {
			// With a FileInputStream you can load the configuration file 
			// "MQTTToEV3" to a Properties variable, and close it again.
			try(FileInputStream configurationFileInputStream = new FileInputStream(file)) {
				prop.load(configurationFileInputStream);
			}
		} else {
			// Rewrites user.home for the whole JVM before trying the fallback folder.
			System.setProperty("user.home", "../Micro_Services");
			file = new File(System.getProperty("user.home") + "/MQTTToEV3.cfg");
			if(file.exists() && !file.isDirectory()) {
				try(FileInputStream configurationFileInputStream = new FileInputStream(file)) {
					prop.load(configurationFileInputStream);
				}
			} else {
				System.err.println("Please, place the config folder and file at the correct site.");
			}
		}
		// The "value" key is set only when a config file was found. Otherwise an empty object is
		// returned.
		JSONObject configurationVariable = new JSONObject();
		if(file.exists()) {
			// A missing or empty key gives an empty value.
			if(prop.getProperty(variableName) == null || prop.getProperty(variableName).equals("")) {
				configurationVariable.put("value", "");
				// The logger reads its own path through this method and handles an empty one
				// itself, so that key is not reported here; else the two would call each other
				// without end.
				if(!variableName.equals("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH")) {
					MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("Please, write a valid config String inside the '" + variableName + "' column.", "error");
					System.err.println("Please, write a valid config String inside the '" + variableName + "' column.");
				}
			} else {
				configurationVariable.put("value", prop.getProperty(variableName));
			}
		}
		return configurationVariable;
	}	
}
