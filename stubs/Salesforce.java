// Stand-in for Salesforce's REST API, as code.Salesforce_Integration calls it: the OAuth token
// (username-password flow), a SOQL query and the insert of one record. Records are kept in memory.
// Start it from the project's root: java stubs/Salesforce.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Salesforce {

	// object name -> records, each field -> its value as JSON text
	static Map<String, List<Map<String, String>>> objects = new HashMap<>();
	static Set<String> tokens = new HashSet<>();
	static Properties settings = new Properties();
	static Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");
	static Pattern SOQL = Pattern.compile("SELECT (.+) FROM (\\w+)(?: LIMIT (\\d+))?", Pattern.CASE_INSENSITIVE);

	public static void main(String[] args) throws Exception {
		settings.load(new FileInputStream("stubs/stubs.properties"));
		String base = "http://127.0.0.1:" + settings.getProperty("wambo_port") + "/";
		store("Wambo_Credential__c", "{\"Base_URL__c\":\"" + base + "\",\"User_Name__c\":\"" + settings.getProperty("wambo_user_name")
				+ "\",\"Password__c\":\"" + settings.getProperty("wambo_password") + "\"}");
		int port = Integer.parseInt(settings.getProperty("salesforce_port"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, port);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "[{\"errorCode\":\"UNKNOWN_EXCEPTION\",\"message\":\"" + e + "\"}]");
			}
		});
		server.start();
		System.out.println("Salesforce stand-in on http://127.0.0.1:" + port);
	}

	static void answer(HttpExchange exchange, int port) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
		if (path.equals("/services/oauth2/token")) {
			Map<String, String> form = new HashMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			// Only user name and password are checked, and client_id, client_secret and grant_type
			// are ignored, unlike Salesforce, which refuses an unknown client.
			if (!settings.getProperty("salesforce_username").equals(form.get("username"))
					|| !settings.getProperty("salesforce_password").equals(form.get("password"))) {
				send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, "{\"access_token\":\"" + token + "\",\"instance_url\":\"http://127.0.0.1:" + port + "\",\"token_type\":\"Bearer\"}");
		} else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
			send(exchange, 401, "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
		} else if (path.endsWith("/query")) {
			// Only SELECT fields FROM object with an optional LIMIT is understood. An unknown
			// object gives no records here and an unknown field gives null, where Salesforce
			// answers with an error.
			Matcher soql = SOQL.matcher(URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), "UTF-8"));
			soql.matches();
			List<Map<String, String>> records = objects.getOrDefault(soql.group(2), new ArrayList<>());
			int limit = soql.group(3) == null ? records.size() : Math.min(records.size(), Integer.parseInt(soql.group(3)));
			StringJoiner found = new StringJoiner(",");
			for (Map<String, String> record : records.subList(0, limit)) {
				StringJoiner fields = new StringJoiner(",", "{", "}");
				for (String field : soql.group(1).split("\\s*,\\s*")) {
					fields.add("\"" + field + "\":" + record.getOrDefault(field, "null"));
				}
				found.add(fields.toString());
			}
			send(exchange, 200, "{\"totalSize\":" + limit + ",\"done\":true,\"records\":[" + found + "]}");
		} else if (exchange.getRequestMethod().equals("POST") && path.contains("/sobjects/")) {
			// Any fields are stored as sent, without the check Salesforce makes that each one
			// exists on the object.
			String id = store(path.split("/")[5], body);
			send(exchange, 201, "{\"id\":\"" + id + "\",\"success\":true,\"errors\":[]}");
		} else {
			send(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
		}
	}

	static String store(String object, String json) {
		Map<String, String> record = new LinkedHashMap<>();
		Matcher field = FIELD.matcher(json);
		while (field.find()) {
			record.put(field.group(1), field.group(2));
		}
		List<Map<String, String>> records = objects.computeIfAbsent(object, name -> new ArrayList<>());
		String id = String.format("a0%013d", objects.values().stream().mapToInt(List::size).sum() + 1);
		record.put("Id", "\"" + id + "\"");
		records.add(record);
		return id;
	}

	static void send(HttpExchange exchange, int code, String json) throws java.io.IOException {
		byte[] bytes = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
