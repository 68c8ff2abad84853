/*
 * Connects one Paho MQTT client to the broker and subscribes it to the reception topics, then
 * hands each incoming JSON message to the translator. Broker host, client id, last-will settings
 * and topic names are all read through the variables service by key, each read taking the string
 * under "value". The client connects once, on the first pass of the subscribe loop, and every
 * subscription shares that connection and the single callback. Failures from the broker are
 * logged, while lookup and parse errors from the variables service reach the caller.
 */
package com.velvetro.converter.mqtt.api.Services;

import com.velvetro.converter.api.Services.MQTTAndHTTPToEV3BluetoothTranslatorServices;
import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothLoggerServices;
import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MQTTReceptionConnectionServices {

	
	/**
	 * Only MqttException is caught below, so the declared IOException and ParseException from a
	 * variables lookup, and a NumberFormatException from the will QoS, leave this method.
	 */
	public static void pahoMqttFactoryColorSorterReceptionConnection() throws FileNotFoundException, IOException, ParseException{
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		// In-flight QoS state lives only in memory and is lost when the process ends.
		MemoryPersistence persistence = new MemoryPersistence();
		try {
			MqttClient mqttClient = new MqttClient(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_BROKER_HOST").get("value").toString(), mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_CLIENT_ID").get("value").toString(), persistence);
			MqttConnectOptions connOpts = new MqttConnectOptions();
		    // A clean session makes the broker drop any earlier subscriptions of this client id,
		    // so the topics are subscribed afresh on each run.
		    connOpts.setCleanSession(true);
		    // The will payload is sent as UTF-8 and is not retained; the QoS text must parse as an
		    // int, for example "1".
		    connOpts.setWill(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("LAST_WILL_TESTAMENT_TOPIC_NAME").get("value").toString(), mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("LAST_WILL_TESTAMENT_MESSAGE").get("value").toString().getBytes("UTF-8"), Integer.parseInt(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("LAST_WILL_TESTAMENT_QOS").get("value").toString()), false);
		  
		    ArrayList<String> mqttTopicNameArrayList = new ArrayList<String>();
		    // A value such as "a;b" yields two topics, "a" and "b"; split drops trailing empty
		    // pieces, so "a;b;" yields the same two.
		    if(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_RECEPTION_TOPIC_NAME").get("value").toString().contains(";")){
		    	//There are multiple topics, separated by ';'
		    	mqttTopicNameArrayList = new ArrayList<String>(Arrays.asList(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_RECEPTION_TOPIC_NAME").get("value").toString().split(";")));
		    }
		    else{
		    	//There is only one topic
		    	mqttTopicNameArrayList.add(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_RECEPTION_TOPIC_NAME").get("value").toString());
		    }
		    for(int i=0; i<mqttTopicNameArrayList.size(); i++){
			    // Paho refuses connect on a client that is already connected, so only the first
			    // pass connects.
			    if(!mqttClient.isConnected()){
			    	mqttClient.connect(connOpts);
			    }
		        // The client holds a single callback, so the one set on the last iteration handles
		        // messages for every subscribed topic. It is set before the subscribe, so retained
		        // messages that arrive at once are not dropped.
		        mqttClient.setCallback(new MqttCallback() {
		        	
					// Nothing is done here when the connection drops.
					@Override
					public void connectionLost(Throwable throwable) {}
		
					@Override
					public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
						// A fresh parser and object per message keep calls for different messages
						// from sharing parse state.
						JSONParser mqttParser = new JSONParser();
						JSONObject jsonMessage = new JSONObject();
						try{
							// The payload must be a JSON object. A ParseException, a runtime
							// exception from a payload or command of another form, or an IOException
							// from the brick's connection is logged below: thrown out of
							// messageArrived, it would end the MQTT connection.
							jsonMessage = (JSONObject) mqttParser.parse(mqttMessage.toString());
							// The translator gets the parsed object and the same connected client.
							MQTTAndHTTPToEV3BluetoothTranslatorServices mqttAndHttpToBluetoothTranslatorServices = new MQTTAndHTTPToEV3BluetoothTranslatorServices(jsonMessage, mqttClient);
							mqttAndHttpToBluetoothTranslatorServices.start();
						}
						catch(ParseException | RuntimeException e){
							MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("Please, use valid JSON. " + e.getMessage(), "error");
							System.err.println("Please, use valid JSON. ");
							e.printStackTrace();
						}
						catch(IOException e){
							// The brick could not be reached, or its connection broke.
							MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("The EV3 Bluetooth connection failed. " + e.getMessage(), "error");
							System.err.println("The EV3 Bluetooth connection failed. ");
							e.printStackTrace();
						}
		
					}
		
					@Override
					public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {}
		       });
			    // Subscribing with only a topic name uses Paho's default QoS of 1.
			    mqttClient.subscribe(mqttTopicNameArrayList.get(i));
			}
		} catch (MqttException me) {
			// The "{}" text is concatenated, not filled in, so a logged line reads like "reason:
			// {}" followed by the code.
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("reason: {}" + me.getReasonCode(), "error");
		    MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("msg: {}" + me.getMessage(), "error");
		    MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("loc: {} " + me.getLocalizedMessage(), "error");
		    MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("cause: {}" + me.getCause(), "error");
		    MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("excep: {}" + me, "error");
		    System.err.println("reason: {}" + me.getReasonCode());
		    System.err.println("msg: {}" + me.getMessage());
		    System.err.println("loc: {} " + me.getLocalizedMessage());
		    System.err.println("cause: {}" + me.getCause());
		    System.err.println("excep: {}" + me);
		    me.printStackTrace();
		}
	 }
}
