package com.velvetro.converter.api.Controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velvetro.converter.api.Services.MQTTHTTPEV3BluetoothVariablesServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.moquette.broker.Server;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the converter as ConverterController.main starts it with the shipped settings
 * (CONVERTER_MODE 2), against an embedded MQTT broker and the EV3 brick stand-in of stubs/.
 * The translator's filters are static, so the order of the tests matters.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConverterControllerTest {

	/**
	 * The converter's command topic lies under Factory/#, so the test's own subscription also
	 * receives every command, which awaitFactoryMessage passes over.
	 */
	static final String COMMAND_TOPIC = "Factory/ColorSorter/Command";
	static final String RED_COLOR_LINE = "{\"Color\":\"red\",\"RGB_value\":\"255,0,0\"}";
	static final String BLUE_COLOR_LINE = "{\"Color\":\"blue\",\"RGB_value\":\"0,0,255\"}";
	static final String STATUS_LINE = "{\"Machine_running\":\"true\",\"Stones_scanned\":\"0\"}";

	static Server embeddedMqttBroker;
	static Process ev3BrickStandIn;
	static Writer ev3BrickStandInTypedLines;
	static final LinkedBlockingQueue<String> ev3BrickStandInPrintedLines = new LinkedBlockingQueue<String>();
	static MqttClient factoryMqttClient;
	/**
	 * Each entry is a two-element array of topic and payload text.
	 */
	static final LinkedBlockingQueue<String[]> factoryMqttMessages = new LinkedBlockingQueue<String[]>();

	@BeforeAll
	static void startBrokerBrickStandInAndConverter() throws Exception {
		// Persistence is off so the broker keeps no sessions or retained messages between runs;
		// factoryMqttClient connects to this same host and port.
		Properties brokerSettings = new Properties();
		brokerSettings.setProperty("host", "127.0.0.1");
		brokerSettings.setProperty("port", "1883");
		brokerSettings.setProperty("allow_anonymous", "true");
		brokerSettings.setProperty("persistence_enabled", "false");
		brokerSettings.setProperty("telemetry_enabled", "false");
		embeddedMqttBroker = new Server();
		embeddedMqttBroker.startServer(brokerSettings);

		// The working directory is target/, the stand-in runs from the project root.
		ev3BrickStandIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EV3BrickStandIn.java")
				.directory(new File("..")).redirectErrorStream(true).start();
		ev3BrickStandInTypedLines = new OutputStreamWriter(ev3BrickStandIn.getOutputStream(), StandardCharsets.UTF_8);
		Thread standInReader = new Thread(() -> {
			try(BufferedReader printed = new BufferedReader(new InputStreamReader(ev3BrickStandIn.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while((line = printed.readLine()) != null) {
					ev3BrickStandInPrintedLines.add(line);
					System.out.println("[brick stand-in] " + line);
				}
			} catch(Exception e) {
				// Records the read failure as one more line in the queue.
				ev3BrickStandInPrintedLines.add("stand-in output failed: " + e);
			}
		});
		// A daemon thread, so it does not keep the test JVM alive after the run.
		standInReader.setDaemon(true);
		standInReader.start();
		awaitEV3BrickStandInLine("listens on");

		factoryMqttClient = new MqttClient("tcp://127.0.0.1:1883", "ConverterControllerTest", new MemoryPersistence());
		factoryMqttClient.connect();
		// Subscribing before the converter starts means no factory message it publishes can be
		// missed; the callback runs on Paho's thread and only queues the message.
		factoryMqttClient.subscribe("Factory/#", (topic, message) -> factoryMqttMessages.add(new String[] {topic, message.toString()}));

		ConverterController.main(new String[0]);
	}

	@AfterAll
	static void stopBrokerAndBrickStandIn() throws Exception {
		// The client disconnects before the broker stops, so it is not dropped by the broker going
		// away.
		factoryMqttClient.disconnect();
		ev3BrickStandIn.destroy();
		embeddedMqttBroker.stopServer();
	}

	@BeforeEach
	void forgetMessagesOfEarlierTests() throws Exception {
		// The pause lets late messages from the previous test arrive before the clear, so they
		// cannot be taken as answers in this test.
		Thread.sleep(300);
		factoryMqttMessages.clear();
		ev3BrickStandInPrintedLines.clear();
	}

	@Test
	@Order(1)
	void getstatusOverMqttPublishesTheBrickStatusOnFactoryControl() throws Exception {
		publishCommand("{\"command\":\"getstatus\"}");
		JSONObject control = awaitFactoryMessage("Factory/Control");
		assertEquals("ColorSorter01", control.get("DeviceID"));
		assertNotNull(control.get("DateTime"));
		assertEquals("false", control.get("Machine_running"));
		// json-simple parses whole numbers as Long, hence 0L, while Machine_running stays the
		// string "false".
		assertEquals(0L, control.get("CountedBricks"));
	}

	@Test
	@Order(2)
	void startOverMqttPublishesStartAndTheBrickTotalEndsTheRun() throws Exception {
		publishCommand("{\"command\":\"start\"}");
		assertEquals("ColorSorter01", awaitFactoryMessage("Factory/ColorSorter/Start").get("DeviceID"));
		typeOnEV3BrickStandIn("{\"Total_stones_scanned\":\"3\"}");
		assertEquals(3L, awaitFactoryMessage("Factory/ColorSorter/End").get("CountedBricks"));
	}

	@Test
	@Order(3)
	void stopOverMqttPublishesEndWithTheStonesTheBrickCounted() throws Exception {
		typeTwoColorsNobodyAwaits();
		publishCommand("{\"command\":\"stop\"}");
		assertEquals(2L, awaitFactoryMessage("Factory/ColorSorter/End").get("CountedBricks"));
	}

	@Test
	@Order(4)
	void missingOrUnknownCommandsAndInvalidJsonAreLoggedOnceEachAndTheConverterGoesOn() throws Exception {
		// Reads the log path from the same settings the converter uses, so the assertions read the
		// converter's own log.
		File logFile = new File(new MQTTHTTPEV3BluetoothVariablesServices().getMQTTHTTPEV3BluetoothVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString());
		long logLengthBefore = logFile.length();
		publishCommand("{\"nocommand\":1}");
		publishCommand("{\"command\":\"jump\"}");
		publishCommand("no JSON");
		publishCommand("[\"getstatus\"]");
		// Acts as a fence: once its Control answer arrives, the four commands sent before it have
		// been handled and logged.
		publishCommand("{\"command\":\"getstatus\"}");
		awaitFactoryMessage("Factory/Control");
		// Cutting at the earlier length keeps only what was logged during this test; the int cast
		// limits this to logs under 2 GB.
		String newLogLines = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).substring((int) logLengthBefore);
		// With limit -1, split keeps trailing empty pieces, so pieces minus one counts every
		// occurrence: "aX" split on "X" gives ["a",""], one occurrence, where the default limit
		// gives ["a"] and zero.
		assertEquals(1, newLogLines.split("SEVERE: There is no matching 'command' attribute", -1).length - 1, newLogLines);
		assertEquals(1, newLogLines.split("SEVERE: Count not match the command", -1).length - 1, newLogLines);
		// Two: "no JSON" and the JSON array both count as invalid JSON.
		assertEquals(2, newLogLines.split("SEVERE: Please, use valid JSON", -1).length - 1, newLogLines);
		assertTrue(newLogLines.contains("INFO: {\"command\":\"getstatus\"}"), newLogLines);
	}

	@Test
	@Order(5)
	void httpCommandsRunLikeMqttOnesAndLeaveTheMqttReceptionConnected() throws Exception {
		assertEquals(200, postCommand("{\"command\":\"getstatus\"}"));
		awaitFactoryMessage("Factory/Control");
		// Sent while no start runs, the filter command gets no answer read, and the filter is stored.
		assertEquals(200, postCommand("{\"command\":\"filterlist\",\"colorlist\":[\"red\"],\"numberlist\":[\"1\"]}"));
		awaitEV3BrickStandInLine("Command: {\"command\":\"filter\",\"color\":\"red\",\"status\":\"true\"}");
		awaitEV3BrickStandInLine("dropped");
		// A Control answer here, and no LastWill, shows the HTTP command left the MQTT reception
		// connected.
		publishCommand("{\"command\":\"getstatus\"}");
		awaitFactoryMessage("Factory/Control");
	}

	@Test
	@Order(6)
	void restartPublishesEndWithTheBrickTotalAndStartAgain() throws Exception {
		publishCommand("{\"command\":\"start\"}");
		awaitFactoryMessage("Factory/ColorSorter/Start");
		// Ends the first run at once, so the two colours typed next are counted while no run is
		// active.
		typeOnEV3BrickStandIn("{\"Total_stones_scanned\":\"0\"}");
		awaitFactoryMessage("Factory/ColorSorter/End");
		typeTwoColorsNobodyAwaits();
		publishCommand("{\"command\":\"restart\"}");
		assertEquals(2L, awaitFactoryMessage("Factory/ColorSorter/End").get("CountedBricks"));
		awaitFactoryMessage("Factory/ColorSorter/Start");
	}

	@Test
	@Order(7)
	void filtercolornumberAfterRestartForwardsThatManyColorsAndThenEndsFilterMode() throws Exception {
		publishCommand("{\"command\":\"restart\"}");
		awaitFactoryMessage("Factory/ColorSorter/Start");
		publishCommand("{\"command\":\"filtercolornumber\",\"color\":\"red\",\"number\":\"2\"}");
		awaitEV3BrickStandInLine("Command: {\"command\":\"filter\",\"color\":\"red\",\"status\":\"true\"}");
		typeOnEV3BrickStandIn(RED_COLOR_LINE);
		assertEquals("red", awaitFactoryMessage("Factory/ColorSorter/Color").get("Name"));
		typeOnEV3BrickStandIn(BLUE_COLOR_LINE);
		// The converter publishes the brick's RGB_value under the key RGB_Value.
		assertEquals("0,0,255", awaitFactoryMessage("Factory/ColorSorter/Color").get("RGB_Value"));
		publishCommand("{\"command\":\"getstatus\"}");
		assertEquals(2L, awaitFactoryMessage("Factory/Control").get("CountedBricks"));
		publishCommand("{\"command\":\"stop\"}");
		assertEquals(2L, awaitFactoryMessage("Factory/ColorSorter/End").get("CountedBricks"));
	}

	@Test
	@Order(8)
	void filterlistAfterRestartFiltersEachColorInTurn() throws Exception {
		publishCommand("{\"command\":\"restart\"}");
		awaitFactoryMessage("Factory/ColorSorter/Start");
		publishCommand("{\"command\":\"filterlist\",\"colorlist\":[\"red\",\"blue\"],\"numberlist\":[\"2\",\"1\"]}");
		awaitEV3BrickStandInLine("Command: {\"command\":\"filter\",\"color\":\"red\",\"status\":\"true\"}");
		typeOnEV3BrickStandIn(RED_COLOR_LINE);
		typeOnEV3BrickStandIn(RED_COLOR_LINE);
		awaitEV3BrickStandInLine("Command: {\"command\":\"filter\",\"color\":\"blue\",\"status\":\"true\"}");
		typeOnEV3BrickStandIn(BLUE_COLOR_LINE);
		// Colour messages are queued in publish order, so they are awaited here in the order they
		// were typed.
		assertEquals("red", awaitFactoryMessage("Factory/ColorSorter/Color").get("Name"));
		assertEquals("red", awaitFactoryMessage("Factory/ColorSorter/Color").get("Name"));
		assertEquals("blue", awaitFactoryMessage("Factory/ColorSorter/Color").get("Name"));
		publishCommand("{\"command\":\"getstatus\"}");
		assertEquals(3L, awaitFactoryMessage("Factory/Control").get("CountedBricks"));
	}

	@Test
	@Order(9)
	void filterThenStartForwardsColorsAndStatusUntilTheBrickTotal() throws Exception {
		publishCommand("{\"command\":\"filter\",\"color\":\"red\",\"status\":\"true\"}");
		// No run is active, so the answer to the filter command is dropped.
		awaitEV3BrickStandInLine("dropped");
		publishCommand("{\"command\":\"start\"}");
		awaitFactoryMessage("Factory/ColorSorter/Start");
		typeOnEV3BrickStandIn(STATUS_LINE);
		typeOnEV3BrickStandIn(RED_COLOR_LINE);
		// Any Control message caused by STATUS_LINE is passed over while this waits for the
		// colour.
		assertEquals("red", awaitFactoryMessage("Factory/ColorSorter/Color").get("Name"));
		typeOnEV3BrickStandIn("{\"Machine_running\":\"true\",\"Stones_scanned\":\"1\"}");
		assertEquals(1L, awaitFactoryMessage("Factory/Control").get("CountedBricks"));
		typeOnEV3BrickStandIn("{\"Total_stones_scanned\":\"1\"}");
		assertEquals(1L, awaitFactoryMessage("Factory/ColorSorter/End").get("CountedBricks"));
		publishCommand("{\"command\":\"getstatus\"}");
		// Checks the converter still answers commands once the run has ended.
		awaitFactoryMessage("Factory/Control");
	}

	@Test
	@Order(10)
	void filtercolornumberSentAloneIsStoredAndAppliedByTheNextStart() throws Exception {
		publishCommand("{\"command\":\"filtercolornumber\",\"color\":\"red\",\"number\":\"1\"}");
		awaitEV3BrickStandInLine("Command: {\"command\":\"filter\",\"color\":\"red\",\"status\":\"true\"}");
		// With no run active, the answer to the forwarded filter command is dropped.
		awaitEV3BrickStandInLine("dropped");
		publishCommand("{\"command\":\"start\"}");
		awaitFactoryMessage("Factory/ColorSorter/Start");
		typeOnEV3BrickStandIn(STATUS_LINE);
		// The stored filter is sent to the brick again once the new run has begun and a status
		// line has arrived.
		awaitEV3BrickStandInLine("Command: {\"command\":\"filter\",\"color\":\"red\",\"status\":\"true\"}");
		typeOnEV3BrickStandIn(RED_COLOR_LINE);
		assertEquals("red", awaitFactoryMessage("Factory/ColorSorter/Color").get("Name"));
	}

	@Test
	@Order(11)
	void aCommandWhileTheBrickIsUnreachableIsLoggedAndTheMqttReceptionGoesOn() throws Exception {
		File logFile = new File(new MQTTHTTPEV3BluetoothVariablesServices().getMQTTHTTPEV3BluetoothVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString());
		long logLengthBefore = logFile.length();
		ev3BrickStandIn.destroy();
		// Waiting for the process to exit ensures its command port is closed before the commands
		// are sent.
		ev3BrickStandIn.waitFor();
		publishCommand("{\"command\":\"getstatus\"}");
		publishCommand("{\"command\":\"jump\"}");
		String newLogLines = "";
		// Polls the log up to 100 times at 100 ms, about 10 seconds, until the reply to the second
		// command appears.
		for(int tries = 0; tries < 100 && !newLogLines.contains("SEVERE: Count not match the command"); tries++) {
			Thread.sleep(100);
			newLogLines = Files.readString(logFile.toPath()).substring((int) logLengthBefore);
		}
		assertTrue(newLogLines.contains("SEVERE: The EV3 Bluetooth connection failed"), newLogLines);
		assertTrue(newLogLines.contains("SEVERE: Count not match the command"), newLogLines);
	}

	@Test
	@Order(12)
	void settingsWithAnEmptyLogPathAndNoConverterModeAreReportedInTheFallbackLogFolder(@TempDir File converterFolder) throws Exception {
		File settingsFolder = new File(converterFolder, "Micro_Services");
		// Mirrors the project layout, with a working directory named target beside the
		// Micro_Services settings folder.
		File workingDirectory = new File(converterFolder, "target");
		assertTrue(settingsFolder.mkdir() && workingDirectory.mkdir());
		// The settings hold only an empty log path and no CONVERTER_MODE.
		Files.writeString(new File(settingsFolder, "MQTTToEV3.cfg").toPath(), "MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH=\n");
		File fallbackLogFile = new File(settingsFolder, "MQTTToEV3Log.log");
		// Created empty beforehand, so what it holds afterwards was written by the child
		// converter.
		assertTrue(fallbackLogFile.createNewFile());
		// The converter runs in a separate JVM with the test classpath, so the converter already
		// running in this JVM is untouched.
		Process converter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ConverterController.class.getName())
				.directory(workingDirectory).redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, normally when it exits.
		String converterOutput = new String(converter.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(converterOutput.contains("Please, write a valid config String inside the 'CONVERTER_MODE' column."), converterOutput);
		assertTrue(Files.readString(fallbackLogFile.toPath()).contains("CONFIG: Please, select a valid 'MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH'"), converterOutput);
	}

	/**
	 * Two colour lines while the converter awaits nothing: the stand-in counts them and drops them.
	 */
	static void typeTwoColorsNobodyAwaits() throws Exception {
		typeOnEV3BrickStandIn(RED_COLOR_LINE);
		typeOnEV3BrickStandIn(BLUE_COLOR_LINE);
		awaitEV3BrickStandInLine("dropped");
		awaitEV3BrickStandInLine("dropped");
	}

	static void publishCommand(String command) throws Exception {
		factoryMqttClient.publish(COMMAND_TOPIC, new MqttMessage(command.getBytes(StandardCharsets.UTF_8)));
	}

	static int postCommand(String command) throws Exception {
		// Each call builds a new client; only the status code is returned and the response body is
		// discarded.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/HTTPToEV3ConverterApi"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(command)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	static void typeOnEV3BrickStandIn(String line) throws Exception {
		ev3BrickStandInTypedLines.write(line + "\n");
		ev3BrickStandInTypedLines.flush();
	}

	static void awaitEV3BrickStandInLine(String expectedPart) throws Exception {
		String line;
		while((line = ev3BrickStandInPrintedLines.poll(10, TimeUnit.SECONDS)) != null) {
			if(line.contains(expectedPart)) {
				return;
			}
		}
		fail("The brick stand-in printed no line with " + expectedPart);
	}

	/**
	 * The next message on the topic; messages on other topics, such as the commands, are passed
	 * over, but for the last will of the converter's reception client.
	 */
	static JSONObject awaitFactoryMessage(String topic) throws Exception {
		String[] message;
		while((message = factoryMqttMessages.poll(10, TimeUnit.SECONDS)) != null) {
			// A LastWill message means the converter's reception client lost its connection, so
			// the test fails at once.
			assertFalse(message[0].equals("Factory/ColorSorter/LastWill"), "The broker dropped the MQTT reception client");
			if(message[0].equals(topic)) {
				// The cast fails if the payload is JSON but not an object.
				return (JSONObject) new JSONParser().parse(message[1]);
			}
		}
		fail("No message on " + topic);
		// Never reached, since fail throws; the return only satisfies the compiler.
		return null;
	}
}
