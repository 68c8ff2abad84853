package com.velvetro.converter.api.Controller;

import com.velvetro.converter.api.Services.MQTTAndHTTPToEV3BluetoothTranslatorServices;
import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothLoggerServices;
import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothVariablesServices;
import com.velvetro.converter.mqtt.api.Services.MQTTReceptionConnectionServices;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for converting HTTP calls to EV3 Bluetooth commands.
 */
@RestController
@EnableAutoConfiguration
public class ConverterController {
	
	/**
	 * POST JSONObject converter to EV3 Bluetooth commands, answered through MQTT.
	 * 
	 * @param jsonMessage
	 * 			JSONObject passed to the Converter.
	 */
	@RequestMapping(value = "/HTTPToEV3ConverterApi", method = RequestMethod.POST)
	protected void httpToEV3ConverterAPI(@RequestBody JSONObject jsonMessage) throws FileNotFoundException, IOException, ParseException, MqttException {

		// The configuration is read again on every POST, so config changes apply to the next
		// request without a restart.
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		
		// A new MqttClient is built and connected for every request from the MQTT_BROKER_HOST and
		// MQTT_CLIENT_ID config values. The "HTTP" suffix keeps the broker from dropping the MQTT
		// reception client, which connects with MQTT_CLIENT_ID itself.
		MqttClient mqttClient = new MqttClient(
				mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_BROKER_HOST").get("value").toString(), 
				mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("MQTT_CLIENT_ID").get("value").toString() + "HTTP");
		mqttClient.connect();

		// Jackson reads JSON arrays in as ArrayList. Parsed again with json-simple, they become
		// JSONArray, as over MQTT.
		jsonMessage = (JSONObject) new JSONParser().parse(jsonMessage.toJSONString());
		
		// The constructor translates and runs the command by itself, so the HTTP request thread
		// blocks until the whole command has finished.
		MQTTAndHTTPToEV3BluetoothTranslatorServices mqttAndHttpToBluetoothTranslatorServices = new MQTTAndHTTPToEV3BluetoothTranslatorServices(jsonMessage, mqttClient);
		mqttAndHttpToBluetoothTranslatorServices.start();
		mqttClient.disconnect();
		
	}
	

	/**
	 * This is the main.
	 * 
	 * @param args
	 * 			Springboot arguments.
	 */
	public static void main(String[] args) throws Exception {
		
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPEV3BluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		
		// CONVERTER_MODE 0 starts only the MQTT reception, 1 only the HTTP server, and 2 both. A
		// non-numeric value throws NumberFormatException out of main. Any other number only logs,
		// so nothing is started.
		if(Integer.parseInt(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("CONVERTER_MODE").get("value").toString()) == 0) {
			/*
			 * Build the MQTT reception connection.
			 */
			MQTTReceptionConnectionServices.pahoMqttFactoryColorSorterReceptionConnection();
		}
		else if(Integer.parseInt(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("CONVERTER_MODE").get("value").toString()) == 1) {
			/*
			 * Build the Springboot local server which receive the HTTP calls.
			 */
			SpringApplication.run(ConverterController.class, args);
		}
		else if(Integer.parseInt(mqttHTTPEV3BluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("CONVERTER_MODE").get("value").toString()) == 2) {
			/*
			 * Build the MQTT reception connection.
			 */
			MQTTReceptionConnectionServices.pahoMqttFactoryColorSorterReceptionConnection();
			/*
			 * Build the Springboot local server which receive the HTTP calls.
			 */
			SpringApplication.run(ConverterController.class, args);
		}
		else {
			MQTTHTTPEV3BluetoothLoggerServices.getMQTTHTTPEV3BluetoothLogger("Please, select a valid 'CONVERTER_MODUS' inside the config file.", "configuration");
			System.err.println("Please, select a valid 'CONVERTER_MODUS' inside the config file.");
		}
	}
}
