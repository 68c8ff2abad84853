package com.velvetro.converter.bluetooth.api.Services;

import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothVariablesServices;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.simple.parser.ParseException;

/**
 * 
 * Support class for the creation of bluetooth connections.
 *
 */
public class EV3BluetoothSendConnection {
	
	/**
	 * setEV3BluetoothConnection method
	 * 
	 * Sends the given command to the configured bluetooth address and port.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 */
	
	protected void setEV3BluetoothConnection(String command) throws IOException, NumberFormatException, ParseException {
		// MQTTHTTPBluetoothVariablesServices instance
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		// Connect to the configured bluetooth address and port
		Socket clientSocket = new Socket(((mqttHTTPBluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("BLUETOOTH_IP_ADRESS")).get("value")).toString(), Integer.parseInt((mqttHTTPBluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("BLUETOOTH_SOCKET")).get("value").toString()));

		try {
			// Write the command for the EV3 to the connection
			DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
			// writeBytes keeps only the low eight bits of each char, so non-ASCII text is altered. No
			// line ending is appended to the command.
			outToServer.writeBytes(command);
		} finally {
			// Close the clientSocket
			clientSocket.close();
		}
	}

}
