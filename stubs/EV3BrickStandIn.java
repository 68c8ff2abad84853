/*
 * Stand-in for the LEGO EV3 colour-sorting brick, a device that is not rebuilt here. It only lets
 * the converter run: it answers the converter's commands and sends the lines typed on its standard
 * input as brick messages.
 *
 * Run it from the project root: java stubs/EV3BrickStandIn.java
 * It reads BLUETOOTH_SOCKET and BLUETOOTH_RECEPTION_SOCKET from Micro_Services/MQTTToEV3.cfg,
 * listens for commands on BLUETOOTH_SOCKET and sends every message, one JSON line each, on a new
 * connection to BLUETOOTH_RECEPTION_SOCKET at the address the last command came from.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EV3BrickStandIn {

	static final LinkedBlockingQueue<String> outgoingMessages = new LinkedBlockingQueue<String>();
	static volatile InetAddress converterAddress = InetAddress.getLoopbackAddress();
	static volatile boolean machineRunning = false;
	static int stonesScanned = 0;

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.load(new FileInputStream("Micro_Services/MQTTToEV3.cfg"));
		int commandSocket = Integer.parseInt(settings.getProperty("BLUETOOTH_SOCKET").trim());
		int receptionSocket = Integer.parseInt(settings.getProperty("BLUETOOTH_RECEPTION_SOCKET").trim());
		ServerSocket commandServerSocket = new ServerSocket(commandSocket);

		// Sends the messages in order, retrying a refused connection for about two seconds, since
		// the converter listens only while it awaits an answer.
		Thread sender = new Thread(() -> {
			while(true) {
				String message = take();
				boolean sent = false;
				for(int attempt = 0; attempt < 20 && !sent; attempt++) {
					try(Socket socket = new Socket(converterAddress, receptionSocket)) {
						OutputStream out = socket.getOutputStream();
						out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
						out.flush();
						// The converter closes the connection once it read the line; a connection that
						// was still waiting when it closed its listening socket is reset instead.
						socket.setSoTimeout(5000);
						sent = socket.getInputStream().read() == -1;
					} catch(Exception refused) {
						sleep(100);
					}
				}
				if(!sent) {
					System.err.println("Nobody listens on " + converterAddress.getHostAddress() + ":" + receptionSocket + ", dropped: " + message);
				}
			}
		});
		sender.setDaemon(true);
		sender.start();

		// Each command connection holds one JSON object with no line ending and is closed after it.
		Thread commandReceiver = new Thread(() -> {
			while(true) {
				try(Socket connection = commandServerSocket.accept()) {
					String command = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					converterAddress = connection.getInetAddress();
					outgoingMessages.add(answer(command));
					System.out.println("Command: " + command);
				} catch(Exception e) {
					System.err.println("Command connection failed: " + e);
				}
			}
		});
		commandReceiver.setDaemon(true);
		commandReceiver.start();

		System.out.println("EV3 brick stand-in listens on " + commandSocket + "; type brick messages, one JSON line each.");
		BufferedReader typedLines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while((line = typedLines.readLine()) != null) {
			if(line.isBlank()) {
				continue;
			}
			if(line.contains("\"Color\"")) {
				synchronized(EV3BrickStandIn.class) {
					stonesScanned++;
				}
			}
			outgoingMessages.add(line);
		}
		// Standard input closed: keep answering commands until the process is ended.
		commandReceiver.join();
	}

	static synchronized String answer(String command) {
		Matcher matcher = Pattern.compile("\"command\"\\s*:\\s*\"([^\"]*)\"").matcher(command);
		String name = matcher.find() ? matcher.group(1) : "";
		if(name.equals("start")) {
			machineRunning = true;
			stonesScanned = 0;
		} else if(name.equals("stop")) {
			machineRunning = false;
			return "{\"Response\":\"done\",\"Total_stones_scanned\":\"" + stonesScanned + "\"}";
		} else if(name.equals("getstatus")) {
			return "{\"Response\":\"done\",\"Machine_running\":\"" + machineRunning + "\",\"Stones_scanned\":\"" + stonesScanned + "\"}";
		}
		return "{\"Response\":\"done\"}";
	}

	static String take() {
		try {
			return outgoingMessages.take();
		} catch(InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch(InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
