package standin.evmerel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the choreo service of the Evmerel light-show module, which can't be had: an https
 * server on 127.0.0.1:443 that serves each client's event list, the choreo files it names and the
 * offline/online user ids from its own state. The service's host names point at this machine
 * through the JVM's jdk.net.hosts.file. Its key, choreo-service.p12, lies beside the trust store
 * (javax.net.ssl.trustStore) that trusts it; scripts/prepare-android.sh makes both with keytool.
 * Choreo files are in the plain format that ShadowEvmerelChoreo reads.
 */
public class ChoreoService {
	private static final String STORAGE_URL = "https://storage.choreo-service.example";

	/* client id -> (choreo id -> JSON entry of the event list) */
	private static final Map<String, Map<String, String>> events = new HashMap<String, Map<String, String>>();
	/* path -> choreo file */
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/* "path choreoId username" -> the id handed out */
	private static final Map<String, Integer> ids = new HashMap<String, Integer>();
	private static int nextOfflineId = 1;
	private static int nextOnlineId = 1;
	private static int version = 0;
	private static boolean choreoFilesWithheld;
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(trustStore.getParentFile(), "choreo-service.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ChoreoService::handle);
		server.start();
		// Its TLS sessions fail to set up once Robolectric's sandbox has put its own security
		// provider (Conscrypt) first, unless the session class is initialised without it.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) {
			Security.removeProvider("Conscrypt");
		}
		try {
			Class.forName("sun.security.ssl.SSLSessionImpl", true, null);
		} finally {
			if (conscrypt != null) {
				Security.insertProviderAt(conscrypt, 1);
			}
		}
	}

	/**
	 * Lists an event for the client (a new version if it was listed) with a new choreo file that
	 * holds the sponsor images (PNG).
	 */
	public static synchronized void addEvent(String clientId, String choreoId, String title, long dateMs,
			byte[]... sponsorImages) {
		version++;
		String path = "/mobileapp/" + clientId + "/" + choreoId + "-" + version + ".choreo";
		StringBuilder file = new StringBuilder("evmerel-choreo\n");
		for (byte[] image : sponsorImages) {
			file.append("image ").append(Base64.getEncoder().encodeToString(image)).append('\n');
		}
		files.put(path, file.toString().getBytes(StandardCharsets.UTF_8));
		addEntry(clientId, choreoId, "{\"choreo_id\":\"" + choreoId + "\",\"title\":\""
				+ title.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"choreo_url\":\"" + STORAGE_URL + path
				+ "\",\"version\":\"" + version + "\",\"date\":\"" + dateMs / 1000 + "\"}");
	}

	/**
	 * Lists the JSON entry as it is given in the client's event list.
	 */
	public static synchronized void addEntry(String clientId, String choreoId, String entry) {
		if (!events.containsKey(clientId)) {
			events.put(clientId, new LinkedHashMap<String, String>());
		}
		events.get(clientId).put(choreoId, entry);
	}

	/**
	 * While withheld, the choreo files are not found (404); the event lists are still served.
	 */
	public static synchronized void withholdChoreoFiles(boolean withheld) {
		choreoFilesWithheld = withheld;
	}

	/**
	 * The ids that the next new users (per event and user) are handed.
	 */
	public static synchronized void setNextIds(int offlineId, int onlineId) {
		nextOfflineId = offlineId;
		nextOnlineId = onlineId;
	}

	public static synchronized void clear() {
		events.clear();
		files.clear();
		ids.clear();
		setNextIds(1, 1);
		withholdChoreoFiles(false);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), form);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static synchronized byte[] answer(String method, String path, String form) {
		if (method.equals("POST") && (path.equals("/offlineuser/id") || path.equals("/onlineuser/id"))) {
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			boolean offline = path.startsWith("/offline");
			String key = path + " " + fields.get("choreo_id") + " " + fields.get("user_username");
			if (!ids.containsKey(key)) {
				ids.put(key, offline ? nextOfflineId++ : nextOnlineId++);
			}
			return ("{\"" + (offline ? "offline" : "online") + "WinnerId\":\"" + ids.get(key) + "\"}\n")
					.getBytes(StandardCharsets.UTF_8);
		}
		String[] parts = path.split("/");
		if (method.equals("GET") && parts.length == 4 && parts[3].equals("events.json")) {
			Map<String, String> list = events.get(parts[2]);
			String json = "[" + (list == null ? "" : String.join(",", list.values())) + "]";
			return json.getBytes(StandardCharsets.UTF_8);
		}
		return method.equals("GET") && !choreoFilesWithheld ? files.get(path) : null;
	}
}
