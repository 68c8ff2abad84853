package com.velvetro.converter.bluetooth.api.Services;

import com.velvetro.converter.api.Services.MQTTAndHTTPToEV3BluetoothTranslatorServices;
import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothVariablesServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 
 * Calls to interact with the EV3 Bluetooth connection.
 *
 */
public class EV3BluetoothReceptionConnection {
	
	/**
	 * 
	 * waitOnTheBackNextEV3BluetoothMessage method.
	 * 
	 * Waits for a single response on the reception socket.
	 * Every response taken this way will be in String format.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */
	public String waitOnTheBackNextEV3BluetoothMessage() throws IOException, NumberFormatException, ParseException {
		// MQTTHTTPBluetoothVariablesServices instance
		MQTTHTTPEV3BluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPEV3BluetoothVariablesServices();
		
		// Opening a server socket for the reception of the bluetooth answers
		ServerSocket welcomeSocket = new ServerSocket(Integer.parseInt((mqttHTTPBluetoothVariableServices.getMQTTHTTPEV3BluetoothVariables("BLUETOOTH_RECEPTION_SOCKET")).get("value").toString()));
		Socket connectionSocket = null;
		String answer;
		try {
			// Blocks until one peer connects. The port comes from BLUETOOTH_RECEPTION_SOCKET, and a
			// new listening socket is opened for every message.
			connectionSocket = welcomeSocket.accept();
			
			// Reading the bluetooth connection socket
			BufferedReader inFromServer = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
			// Only the first line is read. The result is null if the peer closes before sending a line
			// ending.
			answer = inFromServer.readLine();
		} finally {
			// When the execution ends, both the connection and the welcomeSocket will be closed.
			welcomeSocket.close();
			if(connectionSocket != null) {
				connectionSocket.close();
			}
		}
		
		// The returned text has no line terminator, because readLine removes it.
		return answer;

	}
	
	/**
	 * 
	 * Waits for the next bluetooth answer and parses it as JSON.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */

	public JSONObject reactToEV3BluetoothAnswer() throws NumberFormatException, IOException, ParseException {
		String answer = this.waitOnTheBackNextEV3BluetoothMessage();
		JSONParser jsonParser = new JSONParser();
		// The cast requires a JSON object at the top level. An array or a plain value throws
		// ClassCastException.
		JSONObject jsonObject = (JSONObject) jsonParser.parse(answer);
		return jsonObject;
	}		

	/**
	 * 
	 * startEV3Bluetooth method.
	 * 
	 * Sends the start command to the bluetooth and waits for its answer.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */
	public String startEV3Bluetooth() throws IOException, NumberFormatException, ParseException {
		// All commands go out as JSON objects whose "command" key selects the action.
		String command = "{\"command\":\"start\"}";
		// EV3BluetoothSendConnection for the creation of the bluetooth connection
		EV3BluetoothSendConnection	ev3BluetoothSendConnection = new EV3BluetoothSendConnection();
		ev3BluetoothSendConnection.setEV3BluetoothConnection(command);
		// The reply is read on a separate listening socket, not on the connection the command went
		// out on.
		String answer = waitOnTheBackNextEV3BluetoothMessage();
		return answer;
	}		

	/**
	 * 
	 * stopEV3Bluetooth method.
	 * 
	 * Sends the stop command to the bluetooth and, unless the filter mode
	 * is active, waits for its answer.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */
	public String stopEV3Bluetooth() throws IOException, NumberFormatException, ParseException {
		String command = "{\"command\":\"stop\"}";
		// EV3BluetoothSendConnection for the creation of the bluetooth connection
		EV3BluetoothSendConnection	ev3BluetoothSendConnection = new EV3BluetoothSendConnection();
		ev3BluetoothSendConnection.setEV3BluetoothConnection(command);
		// Check if the filter command was called before
		String answer = "";
		// While filterMode is true, the command is still sent but no reply is read, and "" is
		// returned.
		if(MQTTAndHTTPToEV3BluetoothTranslatorServices.filterMode == false) {
			answer = waitOnTheBackNextEV3BluetoothMessage();
		}
		return answer;
	}
	
	/**
	 * 
	 * restartEV3Bluetooth method.
	 * 
	 * Stops and then starts the bluetooth, returning both answers.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */
	public String[] restartEV3Bluetooth() throws IOException, NumberFormatException, ParseException {
		String[] answer = new String[2];
		// Stop comes first. Its answer can be "" when filterMode is true, while start always waits
		// for a reply.
		answer[0] = this.stopEV3Bluetooth();
		answer[1] = this.startEV3Bluetooth();

		return answer;
	}

	/**
	 * 
	 * getEV3BluetoothStatus method.
	 * 
	 * Requests the actual status of the bluetooth and, unless the filter mode
	 * is active, waits for its answer.
	 * 
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */
	public String getEV3BluetoothStatus() throws IOException, NumberFormatException, ParseException {
		String command = "{\"command\":\"getstatus\"}";
		// EV3BluetoothSendConnection for the creation of the bluetooth connection
		EV3BluetoothSendConnection	ev3BluetoothSendConnection = new EV3BluetoothSendConnection();
		ev3BluetoothSendConnection.setEV3BluetoothConnection(command);
		// Check if the filter command was called before
		String answer = "";
		if(MQTTAndHTTPToEV3BluetoothTranslatorServices.filterMode == false) {
			answer = waitOnTheBackNextEV3BluetoothMessage();
		}
		return answer;
	}	

	/**
	 * 
	 * filterSpecificColorEV3Bluetooth method.
	 * 
	 * Sends a filter command with the given color and status to the bluetooth.
	 * 
	 * @param color
	 * @param status
	 * @throws IOException
	 * @throws NumberFormatException
	 * @throws ParseException
	 * 
	 */
	public String filterSpecificColorEV3Bluetooth(String color, String status) throws IOException, NumberFormatException, ParseException{
		// escape keeps quotes or backslashes in color or status from breaking the JSON. Example:
		// a"b is sent as a\"b.
		String command = "{\"command\":\"filter\",\"color\":\"" + JSONObject.escape(color)
									 + "\",\"status\":\"" + JSONObject.escape(status) + "\"}";
		// EV3BluetoothSendConnection for the creation of the bluetooth connection
		EV3BluetoothSendConnection	ev3BluetoothSendConnection = new EV3BluetoothSendConnection();
		ev3BluetoothSendConnection.setEV3BluetoothConnection(command);
		// Check if the filter command was called before
		String answer = "";
		if(MQTTAndHTTPToEV3BluetoothTranslatorServices.filterMode == false) {
			// A reply is read from the socket only when startFilter is true. Otherwise the answer
			// stored in the translator is used.
			if(MQTTAndHTTPToEV3BluetoothTranslatorServices.startFilter == true) {
				answer = waitOnTheBackNextEV3BluetoothMessage();
			} else { 
				answer = MQTTAndHTTPToEV3BluetoothTranslatorServices.answer;
				// Clearing the stored answer means it is returned only once.
				MQTTAndHTTPToEV3BluetoothTranslatorServices.answer = "";
			}
		}
		return answer;
	}	

}
