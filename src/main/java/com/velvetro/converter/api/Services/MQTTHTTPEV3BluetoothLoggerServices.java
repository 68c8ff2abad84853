package com.velvetro.converter.api.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.simple.parser.ParseException;

/**
 * Logger Services for the MQTT to EV3 Bluetooth
 */
public class MQTTHTTPEV3BluetoothLoggerServices {
	// Save if a FileHandler was already started
	static Boolean checkFileHandler = false;
	// Initialize the new Logger
	static Logger logger = Logger.getLogger("MQTTHTTPApacheKafkaLog");
	// Initialize the FileHandler variable
	static FileHandler fileHandler = null;
	// Initialize the logging format not XML
	static SimpleFormatter formatter = new SimpleFormatter();
	
	/**
	 * Reads the config on every call. When the logger path is empty, errorMessage and errorMode
	 * are ignored and only the configuration alert is written. The FileHandler is created once per
	 * JVM, guarded by checkFileHandler.
	 */
	public static void getMQTTHTTPEV3BluetoothLogger(String errorMessage, String errorMode)
			throws FileNotFoundException, SecurityException, IOException, ParseException {
		// Configuration files variables services
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		// Check if the log path is missing from the configuration
		if ((mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString()).equals("")
				|| mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString() == null) {
			// Check if there is not a FileHandler for the logs
			if(checkFileHandler == false) {
				String jarFile = null;
				String jarDirectory = null;
				int cutFileSeperator = 0;
				int cutPathSeparator = -1;
				// Used the java.class.path to get the folder
				jarFile = System.getProperty("java.class.path");
				// cutFileSeperator The class name, the folder name are in variable jarFile 
				// with the last file seperator
				cutFileSeperator = jarFile.lastIndexOf(System.getProperty("file.separator"));
				// The class path must contain a file separator. Otherwise lastIndexOf gives -1 and
				// substring throws. Example with "/": "lib/a.jar:/opt/conv/app.jar" becomes
				// "lib/a.jar:/opt/conv".
				jarDirectory = jarFile.substring(0, cutFileSeperator);
				// The class path separator (':' on Unix, ';' on Windows) ends an entry. With none,
				// cutPathSeparator stays -1 and the whole prefix is kept.
				cutPathSeparator = jarDirectory.lastIndexOf(File.pathSeparatorChar);
				// Keeps the text after the last separator, e.g. "lib/a.jar:/opt/conv" becomes
				// "/opt/conv".
				jarDirectory = jarDirectory.substring(cutPathSeparator+1, jarDirectory.length());
				// Looking for the "MQTTToEV3Log.log" file inside the 
				// "Micro_Services" folder at the root of the converter
				File file = new File(jarDirectory + System.getProperty("file.separator") + "/Micro_Services/MQTTToEV3Log.log");
				if(file.exists() && !file.isDirectory()) {
					fileHandler = new FileHandler(jarDirectory + System.getProperty("file.separator") + "/Micro_Services/MQTTToEV3Log.log", true);
				} else {
					// This changes user.home for the whole JVM, so any later reader of that
					// property gets this path, which is relative to the working directory.
					System.setProperty("user.home", "../Micro_Services");
					file = new File(System.getProperty("user.home") + "/MQTTToEV3Log.log");
					if(file.exists() && !file.isDirectory()) {
						fileHandler = new FileHandler(System.getProperty("user.home") + "/MQTTToEV3Log.log", true);
					} else {
						System.err.println("Please, place the config folder and file at the correct site.");
						// With neither log file found, put the logs at a new "MQTTToEV3Log.log" file
						fileHandler = new FileHandler(jarDirectory + System.getProperty("file.separator") + "/Micro_Services/MQTTToEV3Log.log", true);
					}
				}
				// This FileHandler was started
				checkFileHandler = true;
				// The handler is attached once, at Level.ALL, so the CONFIG message below, which is
				// under the default INFO level, still gets written.
				logger.addHandler(fileHandler);
				// Putting the Log in a non XML format
				fileHandler.setFormatter(formatter);
			}
			// Put in logs all the levels
			logger.setLevel(Level.ALL);
			// Alert the developer to correctly configure the logging path
			logger.config("Please, select a valid 'MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH' inside the config file.");
		} else {
			// Check if there is not a FileHandler for the logs
			if(!checkFileHandler) {
				// Put the logs at the configured logger path
				fileHandler = new FileHandler(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString(), true);
				// This FileHandler was started
				checkFileHandler = true;
				logger.addHandler(fileHandler);
				// Putting the Log in a non XML format
				fileHandler.setFormatter(formatter);
			}
			// Put in logs all the levels
			logger.setLevel(Level.ALL);
			// There were set three possibilities to put logs: error (most severe), 
			// information (some important information) and configuration (all kind of 
			// possible messages)
			if(errorMode.equals("error")) {
				// "error" maps to SEVERE, the most severe level.
				logger.severe(errorMessage);
			} else if(errorMode.equals("information")) {
				logger.info(errorMessage);
			} else if(errorMode.equals("configuration")) {
				// CONFIG is only written because the logger level was set to ALL above.
				logger.config(errorMessage);
			} else {
				// For an unknown mode, errorMessage is dropped and this fixed text is logged
				// instead.
				logger.severe("Error by Error creation. Unknown Error Mode.");
			}		
		}
	}

}
