package com.velvetro.converter.api.Services;

import com.velvetro.converter.bluetooth.api.Services.EV3BluetoothReceptionConnection;
import com.velvetro.converter.mqtt.api.Services.MQTTSendConnectionServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Translates MQTT/HTTP JSON commands into EV3 Bluetooth commands and sends the answers through MQTT.
 */
public class MQTTAndHTTPToEV3BluetoothTranslatorServices extends Thread{

	
	/**
	 * These fields are static, so every instance and every request thread shares them and
	 * overwrites them. The last filter parameters are kept here so startEv3Process can apply them
	 * again.
	 */
	protected static MqttMessage jsonMessage;
	protected static JSONArray globalColorList;
	protected static JSONArray globalNumberList;

	  /*
     * This boolean says if the start loop should still be continued.
     */
    public static  Boolean startFilter = false;
    /**
     * filterMode is true while a filter loop is reading brick messages. stopEv3Process and
     * filterSpecificColor send no MQTT reply while it is set.
     */
    public static  Boolean filterMode = false;
    /**
     * Each filter command sets its own flag and clears the other two, so startEv3Process applies
     * the last filter that was chosen.
     */
    protected static Boolean filterChosen = false;
    protected static Boolean filterColorNumberChosen = false;
    protected static Boolean filterListChosen = false;
    public static String answer = "";
    protected static String globalColor = "";
    protected static int globalNumber = 0;
    

    
    
    
	
	/**
	 * It builds the class, translates the JSON message and sends the matching EV3 Bluetooth command.
	 */
	public MQTTAndHTTPToEV3BluetoothTranslatorServices(JSONObject jsonMessage, MqttClient  mqttClient) throws FileNotFoundException, IOException, ParseException, MqttPersistenceException, MqttException {
		// The translation step only logs and returns the same object, so the command is taken
		// straight from the received JSON.
		JSONObject bluetoothMessage = mqttAndHttpToEV3BluetoothTranslator(jsonMessage);
		sendEV3BluetoothCommand(bluetoothMessage, mqttClient);
	}

	
	/**
	 * Logs the incoming JSON message when stream logging is enabled and returns it unchanged.
	 * 
	 * @param jsonMessage
	 * 			The received MQTT/HTTP JSON message.
	 */
	protected JSONObject mqttAndHttpToEV3BluetoothTranslator(JSONObject jsonMessage) throws FileNotFoundException, IOException, ParseException {

		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		
		// The config value must be numeric, or parseInt throws NumberFormatException before any
		// command runs.
		if(Integer.parseInt(mqttHTTPBluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_HTTP_BLUETOOTH_STREAM_LOGGER_MODE").get("value").toString()) == 1) {//To don't get spammed when the log option is turn on, it will be only write if the MQTT_HTTP_BLUETOOTH_STREAM_LOGGER_MODE variable from the config file is 1.
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger(jsonMessage.toJSONString(), "information");
			System.out.println(jsonMessage.toJSONString());
		}
		
		return jsonMessage;

	}

	/**
	 * Follow the instruction to know wich keys you must use.
	 * Here we split the "jsonMessage" Object in differents parts 
	 * and using this parts we can start, restart or stop the 
	 * EV3. It is also possible to filter the detecting of the colors.
	 * 
	 * In "jsonMessage" need to be exactly one of the following keys:
	 * 	- command
	 * 
	 * "command" need to be exactly one of the following strings:
	 * 	- start
	 *  - stop
	 *  - getstatus
	 *  - restart
	 *  - filter
	 *  - filtercolornumber
	 *  - filterlist
	 * 
	 * In case that are exactly one of this strings:
	 * 	- start
	 *  - stop
	 *  - getstatus
	 * Is not necessary to do nothing inside the JSONObject jsonMessage attribute.
	 * 
	 * In case that are:
	 * 	- restart
	 * Is not necessary to do nothing inside the JSONObject jsonMessage attribute.
	 * 
	 * In case that are:
	 * 	- filter
	 * You need to pass also within this Object those strings:
	 * 	- color
	 * 	- status
	 * 
	 * In case that are:
	 * 	- filtercolornumber
	 *  You need to pass also within this Object those strings:
	 * 	- color
	 * 	- number (must be an INTEGER and only a INTEGER) 
	 * 
	 * In case that are:
	 * 	- filterlist
	 * You need to pass also within this Object those strings:
	 * 	- colorlist		 	(must be an OBJECT ARRAY)
	 * 	- numberlist        (must be an OBJECT ARRAY) 
	 * 
	 * @param jsonMessage 
	 * 			The JSON message containing the command.
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 */
	public void sendEV3BluetoothCommand(JSONObject jsonMessage, MqttClient mqttClient) throws FileNotFoundException, IOException, ParseException, NumberFormatException, MqttPersistenceException, MqttException  {
		
		//Check if there is a key with this name ("command").
		if((String)jsonMessage.get("command") != null) {
			
			//Get the first key value only.
			String command = (String)jsonMessage.get("command");
	
			//Run the process that matches the command.
			if(command.equals("start")) {
				startEv3Process(mqttClient);
			}
			else if(command.equals("stop")) {
				stopEv3Process(mqttClient);
			}
			else if(command.equals("restart")) {
				restartEv3Process(mqttClient);
			}
			else if(command.equals("getstatus")) {
				getEv3Status(mqttClient);
			}
			else if(command.equals("filter")) {

	
				filterChosen = true;
				filterColorNumberChosen = false;
				filterListChosen = false;
				// A missing key gives null, and that value is passed on to the brick unchanged.
				String color = (String)jsonMessage.get("color");
				String status = (String)jsonMessage.get("status");
		
				filterSpecificColor(mqttClient, color, status);
			}
			else if(command.equals("filtercolornumber")) {

	
				filterChosen = false;
				filterColorNumberChosen = true;
				filterListChosen = false;
				String color = (String)jsonMessage.get("color");
				globalColor = color;
				// "number" must arrive as a JSON string such as "3". json-simple parses a bare
				// JSON number as Long, and the String cast then throws ClassCastException.
				// Non-numeric text throws NumberFormatException.
				String number =  (String)jsonMessage.get("number");
				// The color and count are stored so that startEv3Process can repeat this filter
				// after the next brick message.
				globalNumber = Integer.parseInt(number);
		
				filterSpecificColorAndNumberEv3(mqttClient, color, Integer.parseInt(number));
				
					
			}
			else if(command.equals("filterlist")) {

	
				filterChosen = false;
				filterColorNumberChosen = false;
				filterListChosen = true;
				// Both keys must hold JSON arrays, or the cast throws. A missing key gives null
				// here.
				JSONArray colorList = (JSONArray)jsonMessage.get("colorlist");
				globalColorList = colorList;
				JSONArray numberList = (JSONArray)jsonMessage.get("numberlist");
				globalNumberList = numberList;
		
				filterSpecificColorAndNumberlistEv3(mqttClient, colorList, numberList);
			}
			else {
				MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("Count not match the command, please repeat.", "error");
				System.err.println("Count not match the command, please repeat.");
			}
		}
		else {
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("There is no matching 'command' attribute in the JSON MQTT/HTTP String.", "error");
			System.err.println("There is no matching 'command' attribute in the JSON MQTT/HTTP String.");
		}
		
			

	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- start
	 * 
	 * Is not necessary to do nothing inside the JSONObject jsonMessage attribute.
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 */
	protected void startEv3Process(MqttClient mqttClient) throws IOException, ParseException, MqttPersistenceException, MqttException {
		

		// The brick's reply must be a JSON object with a string "Response", and only "done"
		// triggers the MQTT start message.
		startFilter = true;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();
		
		
		String answer = ev3BluetoothReceptionConnection.startEV3Bluetooth();	
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(answer);
		String response = (String)obj.get("Response");
		
		//When is done will send the start message through MQTT.
		if(response.equals("done")) {
			mqttSendConnectionServices.startMqttCommunication(mqttClient);
		}
		else {
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred during the transfer.", "error");
			System.err.println("An error occurred during the transfer.");
		}
		
		// The body always ends by clearing startFilter, so this loop runs at most once: it handles
		// a single brick message and then returns.
		while(startFilter) {
			
			
			//Receive the next message from the EV3 Brick.
			String answer0 = ev3BluetoothReceptionConnection.waitOnTheBackNextEV3BluetoothMessage();
			answer = answer0;
			
			//Only handle a message from the EV3 Brick that is not empty.
			if(!answer0.equals("")) {
			
				JSONParser parser0 = new JSONParser();
				JSONObject obj0 = (JSONObject) parser0.parse(answer0);
				
				//All variables that need to be used before they come to be initialized.			
				int scannedStones = 0;
				
				//Check if there is a key with this name.
				//If this exists, it goes inside.
				if((String)obj0.get("Total_stones_scanned") != null) {
					// The total arrives as a numeric string. A message carrying it ends the run
					// through MQTT, and no filter is applied to it.
					scannedStones = Integer.parseInt((String)obj0.get("Total_stones_scanned"));
					//Send the end message through MQTT.
					mqttSendConnectionServices.endMqttCommunication(mqttClient, scannedStones);		
				}
				else if(filterChosen) {
					// The filter branches block in their own loops until their exit condition is
					// met.
					filterAnswer(mqttClient);
				}
				else if(filterColorNumberChosen) {
					// This sends the filter command to the brick again and waits for another
					// globalNumber color messages.
					filterSpecificColorAndNumberEv3(mqttClient, globalColor, globalNumber);	
				}
				else if(filterListChosen) {
					filterSpecificColorAndNumberlistEv3(mqttClient, globalColorList, globalNumberList);
				}
				else {
					MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("There was an error while setting the filter.", "error");
					System.err.println("There was an error while setting the filter.");
				}
			}
			
			//Leave the loop after handling one message.
			startFilter = false;

			
		}
		
	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- stop
	 * 
	 * Is not necessary to do nothing inside the JSONObject jsonMessage attribute.
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 */
	protected void stopEv3Process(MqttClient  mqttClient) throws IOException, ParseException, MqttPersistenceException, MqttException {

		
		startFilter = false;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();
		
		//Get message from EV3 and pass it to string.
		String answer = ev3BluetoothReceptionConnection.stopEV3Bluetooth();	
		
		//Check if the this string is not empty. It needs to be a correct answer that comes from the EV3 Brick.
		if(!answer.equals("")) {
		
			//All variables that need to be used before they come to be initialized.			
			int scannedStones;
			
			//We split in the string objects.
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(answer);
			
			String response = (String)obj.get("Response");
			
			if(response.equals("done")) {
			
				// While a filter loop runs, filterAnswer sends the end message itself when it sees
				// the total. Here the end message is sent only outside filter mode.
				if(!filterMode) {
					//If this exists, it goes inside.
					scannedStones = 0;
					// A reply without Total_stones_scanned is reported as 0 scanned stones.
					if((String)obj.get("Total_stones_scanned") != null) {
						scannedStones = Integer.parseInt((String)obj.get("Total_stones_scanned"));
					}
					mqttSendConnectionServices.endMqttCommunication(mqttClient, scannedStones);
				}
	
			}
			else {
				MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("The Machine doesn't started.", "error");
				System.err.println("The Machine doesn't started.");
			}
		
			
		}
			
	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- restart
	 * 
	 * Is not necessary to do nothing inside the JSONObject jsonMessage attribute.
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 */
	protected void restartEv3Process(MqttClient  mqttClient) throws IOException, ParseException, MqttPersistenceException, MqttException {
		
		startFilter = false;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();
		

			
		// Two replies are expected: index 0 answers the shutdown and index 1 answers the startup.
		String[] answer = ev3BluetoothReceptionConnection.restartEV3Bluetooth();
		
		//All variables that need to be used before they come to be initialized.			
		int scannedStones;
		
		//We split in the string objects.
		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(answer[0]);
		String response = (String)obj.get("Response");
		
		if(response.equals("done")) {
		
			scannedStones = Integer.parseInt((String)obj.get("Total_stones_scanned"));
			mqttSendConnectionServices.restartMqttCommunication(mqttClient, scannedStones);
		}
		else {
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred while transferring the shutdown command.", "error");
			System.err.println("An error occurred while transferring the shutdown command.");
		}

		// The startup reply is checked even when the shutdown reply was not "done".
		obj = (JSONObject) parser.parse(answer[1]);
		response = (String)obj.get("Response");
		
		if(response.equals("done")) {
			//When is done will send the start message through MQTT.
			mqttSendConnectionServices.startMqttCommunication(mqttClient);
			// startFilter is set only after a successful startup, and no reading loop follows in
			// this method.
			startFilter = true;
		}
		else {
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred while transferring the startup command.", "error");
			System.err.println("An error occurred while transferring the startup command.");
		}
		

	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- getstatus
	 * 
	 * Is not necessary to do nothing inside the JSONObject jsonMessage attribute.
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 */
	protected void getEv3Status(MqttClient  mqttClient) throws IOException, ParseException, MqttPersistenceException, MqttException{
		
		startFilter = false;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();
		
		//Get message from EV3 and pass it to string.
		String answer = ev3BluetoothReceptionConnection.getEV3BluetoothStatus();	
		
		//Check if the this string is not empty. It needs to be a correct answer that comes from the EV3 Brick.
		if(!answer.equals("")) {
		
			//All variables that need to be used before they come to be initialized.			
			int stonesScanned;
			String status;
			
			//We split in the string objects.
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(answer);
			
			String response = (String)obj.get("Response");
			
			if(response.equals("done")) {
			
				status = (String)obj.get("Machine_running");
				// Stones_scanned must be a numeric string. Machine_running is forwarded as
				// received.
				stonesScanned = Integer.parseInt((String)obj.get("Stones_scanned"));
				
				mqttSendConnectionServices.getStatusMqttCommunication(mqttClient, status, stonesScanned);

			}
			else {
				MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred during the transfer.", "error");
				System.err.println("An error occurred during the transfer.");
			}

		}
			

	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- filter
	 * 
	 * This function is used in case of if we need to filter color of the built EV3 Brick.
	 *
	 * You need also to pass within this Object those strings: 
	 * - color
	 * - status
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 * @param color 
	 * 	 	 	The color to filter.
	 * @param status 
	 * 	 	 	The filter status.
	 */
	protected void filterSpecificColor(MqttClient  mqttClient, String color, String status) throws IOException, ParseException, MqttPersistenceException, MqttException {
		
		startFilter = false;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		
		//Get message from EV3 and pass it to string.
		String answer = ev3BluetoothReceptionConnection.filterSpecificColorEV3Bluetooth(color, status);	
		
		//Check if the this string is not empty. It needs to be a correct answer that comes from the EV3 Brick.
		if(!answer.equals("")) {
			
			//We split in the string objects.
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(answer);
			
			String response = (String)obj.get("Response");
			
			// While another filter loop is running, the reply is dropped: nothing is forwarded, no
			// error is logged and no second filterAnswer loop starts.
			if(!filterMode) {

				if(response.equals("done")) {
					// This call blocks until the brick reports a total.
					filterAnswer(mqttClient);
				}
				else {
					MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred during the transfer.", "error");
					System.err.println("An error occurred during the transfer.");
				}
					
			}

		}

	}

	/**
	 * Filter answer of the filter mode ONLY used when filter is on.
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 */
	protected void filterAnswer(MqttClient mqttClient) throws IOException, ParseException, MqttPersistenceException, MqttException {
		
		//First we need to initialize an boolean which says if the application should still be continued.
		Boolean check = true;
		
		// filterMode stays true until a total is seen. That is the only exit of this loop.
		filterMode = true;

		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();

		int scannedStones; 
		
		//In case of receive a message from the brick.
		while(check) {

			//Receive the next message.
			String answer = ev3BluetoothReceptionConnection.waitOnTheBackNextEV3BluetoothMessage();		
			
			//We split in the string objects.
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(answer);
			
			//Sentinel value meaning that no total was received.
			scannedStones = 1000000000;
			
			if((String)obj.get("Total_stones_scanned") != null) {
				scannedStones = Integer.parseInt((String)obj.get("Total_stones_scanned"));
			}

			//With the total received, end the MQTT communication.
			if(scannedStones >= 0 && scannedStones!=1000000000) {
				check = false;
				mqttSendConnectionServices.endMqttCommunication(mqttClient, scannedStones);
				filterMode = false;
				// continue re-tests check and leaves the loop, so Color or status fields in this
				// final message are not forwarded.
				continue;
			}
			//For the establish what is the current color count.
			if((String)obj.get("Color") != null && (String)obj.get("RGB_value") != null) {
				String colorName = (String)obj.get("Color");
				String rgbName = (String)obj.get("RGB_value");
				mqttSendConnectionServices.translateBluetoothToMqttColor(mqttClient, colorName,  rgbName);
			}
			//Forward a status message.
			if((String)obj.get("Machine_running") != null && (String)obj.get("Stones_scanned") != null) {
				//Variables that need to be created inside the if statements because of the unpredictable of the answer.
				String status = (String)obj.get("Machine_running");
				int stonesScanned;

				stonesScanned = Integer.parseInt((String)obj.get("Stones_scanned"));
				mqttSendConnectionServices.getStatusMqttCommunication(mqttClient, status, stonesScanned);
			}


		}
		
	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- filtercolornumber
	 * 
	 * This function is used in case of if we need to filter color of the built EV3 Brick.
	 *
	 * You need also to pass within this Object those strings: 
	 * - color
	 * - number
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 * @param color 
	 * 	 	 	The color to filter.
	 * @param number 
	 * 	 	 	The number of stones of this color to wait for.
	 */
	protected void filterSpecificColorAndNumberEv3(MqttClient  mqttClient, String color, int number) throws IOException, ParseException, MqttPersistenceException, MqttException {


		//First we need to initialize an boolean which says if the application should still be continued.
		Boolean check = true;
		
		//A value who has the equality of this control, and with this value we will find that we have done already fulfilled the colors.
		int value = 0;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();

		String answer1;
		
		String status = "true";
		// The filter command always sends status "true".
		answer1 = ev3BluetoothReceptionConnection.filterSpecificColorEV3Bluetooth(color, status);
		
		// No answer while startFilter is false: the filter stays stored for the next start.
		if(answer1.equals("")) {
			return;
		}
		
		//We split in the string objects.
		JSONParser parser1 = new JSONParser();
		JSONObject obj1 = (JSONObject) parser1.parse(answer1);
		String response = (String)obj1.get("Response");

		if(response.equals("done")) {

			//Modus définition
			filterMode = true;
			
			// The only exit is reaching the count. Because the body runs before the test, number
			// <= 0 still waits for one brick message. Example: number 3 ends after the third
			// message with Color and RGB_value. filterMode ends with the loop.
			while(check) {


				//In case of receive a message from the brick.
		
					//Receive the next message.
					String answer2 = ev3BluetoothReceptionConnection.waitOnTheBackNextEV3BluetoothMessage();		
					
					//We split in the string objects.
					JSONParser parser2 = new JSONParser();
					JSONObject obj2 = (JSONObject) parser2.parse(answer2);
					
					//For the establish what is the current color count.
					if((String)obj2.get("Color") != null && (String)obj2.get("RGB_value") != null) {
						String colorName = (String)obj2.get("Color");
						String rgbName = (String)obj2.get("RGB_value");				
						mqttSendConnectionServices.translateBluetoothToMqttColor(mqttClient, colorName, rgbName);
						// Every message with Color and RGB_value counts, whatever its color; it is
						// not compared with the requested color.
						value += 1; //Was a change in the color chain, for this reason increment the value.
					}
					
					if(value >= number) {
						//The resolution reinforces the appearance of the value for the colors.
						check = false;
					}
			
		
				}
				filterMode = false;
		}
		else {
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred during the transfer.", "error");
			System.err.println("An error occurred during the transfer.");
		}


	}

	/**
	 * This will be execute if the JSONObject jsonMessage attribute is exactly the following string:
	 * 	- filterlist
	 * 
	 * This function is used in case of if we need to filter color of the built EV3 Brick.
	 *
	 * You need also to pass within this Object those arrays:
	 * - colorlist
	 * - numberlist
	 * 
	 * @param mqttClient 
	 * 	 	 	It's the Paho Mqtt.
	 * 
	 * @param colorList 
	 * 	 	 	The list of colors to filter.
	 * 
	 * @param numberList 
	 * 	 	 	The number of stones to wait for per color.
	 */
	protected void filterSpecificColorAndNumberlistEv3(MqttClient  mqttClient, JSONArray colorList, JSONArray numberList) throws IOException, ParseException, MqttPersistenceException, MqttException {
		

		//First we need to initialize an boolean which says if the application should still be continued.
		Boolean check = true;
		
		//A value who has the equality of this control, and with this value we will find that we have done already fulfilled the colors.
		int value = 0;
		
		EV3BluetoothReceptionConnection ev3BluetoothReceptionConnection = new EV3BluetoothReceptionConnection();
		
		MQTTSendConnectionServices mqttSendConnectionServices = new MQTTSendConnectionServices();
		
		ArrayList<String> colorNumberColorList = new ArrayList<String>();
		ArrayList<Integer> colorNumberNumberList = new ArrayList<Integer>();
		
		// numberlist needs at least as many entries as colorlist, or get throws
		// IndexOutOfBoundsException. Extra numbers are ignored.
		for(int i = 0;i<colorList.size();i++){ 
			
			// toString lets the entries be JSON strings or numbers: both "2" and 2 parse to 2.
			colorNumberColorList.add(colorList.get(i).toString());
			colorNumberNumberList.add(Integer.parseInt(numberList.get(i).toString()));
			
				
		} 
		
	     //Create a list of two ArrayList composants.
	     List[] list = new List[] {colorNumberColorList, colorNumberNumberList};
		
	       
	    // Colors are handled one after another, each with its own filter command and its own
	    // blocking count. Example: ["red","blue"] with [2,1] filters red and waits for 2 color
	    // messages, then filters blue and waits for 1.
	    for(int i = 0;i<list[0].size();i++){ 
	    	
	    	String status = "true";
			String answer1 = ev3BluetoothReceptionConnection.filterSpecificColorEV3Bluetooth((String)list[0].get(i), status);
			// No answer while startFilter is false: the filter stays stored for the next start.
			if(answer1.equals("")) {
				continue;
			}
			//We split in the string objects.
			JSONParser parser1 = new JSONParser();
			JSONObject obj1 = (JSONObject) parser1.parse(answer1);
			String response = (String)obj1.get("Response");
			
			//Each color starts its own count.
			check = true;
			value = 0;
			
			// A color whose reply is not "done" is logged and skipped, and the next color is
			// tried.
			if(response.equals("done")) {
	
				//Modus définition
				filterMode = true;
				while(check) {
	
	
					//In case of receive a message from the brick.
			
						//Receive the next message.
						String answer2 = ev3BluetoothReceptionConnection.waitOnTheBackNextEV3BluetoothMessage();		
						
						//We split in the string objects.
						JSONParser parser2 = new JSONParser();
						JSONObject obj2 = (JSONObject) parser2.parse(answer2);
						
						//For the establish what is the current color count.
						if((String)obj2.get("Color") != null && (String)obj2.get("RGB_value") != null) {
							String colorName = (String)obj2.get("Color");
							String rgbName = (String)obj2.get("RGB_value");				
							mqttSendConnectionServices.translateBluetoothToMqttColor(mqttClient, colorName, rgbName);
							value += 1; //Was a change in the color chain, for this reason increment the value.
						}
						
						// list[1] holds Integer values, so this cast unboxes them.
						if(value >= (int)list[1].get(i)) {
							//The resolution reinforces the appearance of the value for the colors.
					    	check = false;
					    }
				
			
					}
					filterMode = false;
			}
			else {
				MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("An error occurred during the transfer.", "error");
				System.err.println("An error occurred during the transfer.");
			}
	    } 
		
		

	}
	
}
