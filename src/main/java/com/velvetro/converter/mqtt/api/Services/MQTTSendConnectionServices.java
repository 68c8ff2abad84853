/*
 * Builds small JSON status objects and publishes them at QoS 2 on an MQTT client that the caller
 * has already connected. Each builder puts in the device id from the variables service and a UTC
 * timestamp, adds its own fields, and sends to a fixed topic under "Factory/". Every send goes
 * through one publish method, so payload encoding and QoS are set in one place. A restart is an
 * End message followed by a Start message on the same client.
 */
package com.velvetro.converter.mqtt.api.Services;

import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class MQTTSendConnectionServices {

	/**
	 * The client must already be connected: Paho's publish fails rather than connecting.
	 */
	public void pahoMqttFactoryColorSorterSendConnection(JSONObject content, MqttClient mqttClient, String topic) throws FileNotFoundException, IOException, ParseException, MqttPersistenceException, MqttException{
		// Bytes are UTF-8, like the will message, whatever the platform default charset.
		MqttMessage message = new MqttMessage(content.toString().getBytes("UTF-8"));
		// QoS 2 asks for delivery exactly once; MqttClient's publish blocks until that exchange
		// completes.
		message.setQos(2);
		mqttClient.publish(topic, message);
	}
	
	/**
	 * Gives a second-precision UTC stamp with literal 'T' and 'Z', such as ...T14:05:09Z, built
	 * anew on each message.
	 */
	protected String createDatetimeString() {
    	 String dateTime = "";
          // A new formatter per call, because SimpleDateFormat is not safe to share across
          // threads.
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
          Date date = new Date();
          // Without UTC here the local time would be printed but still labelled with the literal
          // 'Z'.
          dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          dateTime = dateFormat.format(date);
          return dateTime;
   }
	
	public void startMqttCommunication(MqttClient mqttClient) throws MqttPersistenceException, MqttException, FileNotFoundException, IOException, ParseException{
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		JSONObject jsonObject = new JSONObject();
		// The device id is looked up again on every message, so each send also reads the variables
		// service.
		jsonObject.put("DeviceID", mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_STREAM_DEVICEID").get("value").toString());
		jsonObject.put("DateTime", createDatetimeString());
		String topic = "Factory/ColorSorter/Start";
		this.pahoMqttFactoryColorSorterSendConnection(jsonObject, mqttClient, topic);
	}
	
	public void endMqttCommunication(MqttClient mqttClient, int scannedStones) throws MqttPersistenceException, MqttException, FileNotFoundException, IOException, ParseException{
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("DeviceID", mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_STREAM_DEVICEID").get("value").toString());
		jsonObject.put("DateTime", createDatetimeString());
		// The count is stored as a JSON number.
		jsonObject.put("CountedBricks", scannedStones);
		String topic = "Factory/ColorSorter/End";
		this.pahoMqttFactoryColorSorterSendConnection(jsonObject, mqttClient, topic);
	}
	
	public void restartMqttCommunication(MqttClient mqttClient, int scannedStones) throws MqttPersistenceException, FileNotFoundException, MqttException, IOException, ParseException{
		// End goes first, carrying the count for the run just finished, then Start opens the next
		// one.
		this.endMqttCommunication(mqttClient, scannedStones);
		this.startMqttCommunication(mqttClient);
	}
	
	public void getStatusMqttCommunication(MqttClient mqttClient, String status, int stonesScanned) throws MqttPersistenceException, MqttException, FileNotFoundException, IOException, ParseException{
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("DeviceID", mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_STREAM_DEVICEID").get("value").toString());
		jsonObject.put("DateTime", createDatetimeString());
		// Status is passed through as given, as a string, not a boolean.
		jsonObject.put("Machine_running", status);
		jsonObject.put("CountedBricks", stonesScanned);
		String topic = "Factory/Control";
		this.pahoMqttFactoryColorSorterSendConnection(jsonObject, mqttClient, topic);
	}
	public void translateBluetoothToMqttColor(MqttClient mqttClient, String colorName, String rgbName) throws FileNotFoundException, IOException, ParseException, MqttPersistenceException, MqttException{
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("DeviceID", mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_STREAM_DEVICEID").get("value").toString());
		jsonObject.put("DateTime", createDatetimeString());
		jsonObject.put("Name", colorName);
		// The RGB value is sent as the text the caller passes, not parsed into numbers.
		jsonObject.put("RGB_Value", rgbName);
		String topic = "Factory/ColorSorter/Color";
		this.pahoMqttFactoryColorSorterSendConnection(jsonObject, mqttClient, topic);
	}
}
