// Stand-in for the Wambo procurement web site, as Execute.generic_Steps_For_Main_Wambo_Script uses it,
// with the ids and selectors of code.Global_Var. Sessions and baskets are kept in memory.
// Start it from the project's root: java stubs/Wambo.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

public class Wambo {

	static String[] products = {"", "A4 copier paper", "Blue ballpoint pens", "Nitrile gloves", "Sharps container",
			"Paracetamol 500mg tablets", "Didanosine 400mg capsules"};
	// session -> its basket: line id -> product id
	static Map<String, Map<Integer, Integer>> baskets = new HashMap<>();
	static int lines = 0;
	static Properties settings = new Properties();

	public static void main(String[] args) throws Exception {
		settings.load(new FileInputStream("stubs/stubs.properties"));
		int port = Integer.parseInt(settings.getProperty("wambo_port"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, e.toString());
			}
		});
		server.start();
		System.out.println("Wambo stand-in on http://127.0.0.1:" + port + "/");
	}

	static synchronized void answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
		String session = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*session=([\\w-]+).*", "$1");
		Map<Integer, Integer> basket = baskets.get(session);
		if (path.equals("/login") && settings.getProperty("wambo_user_name").equals(form.get("login"))
				&& settings.getProperty("wambo_password").equals(form.get("password"))) {
			session = UUID.randomUUID().toString();
			baskets.put(session, new LinkedHashMap<>());
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			redirect(exchange, "/home");
		} else if (path.equals("/logout")) {
			baskets.remove(session);
			redirect(exchange, "/");
		} else if (basket == null || path.equals("/") || path.equals("/login")) {
			send(exchange, 200, page(null, (path.equals("/login") ? "<p>Invalid user name or password</p>" : "")
					+ "<form method='post' action='/login'><input id='user_login' name='login'> <input id='user_password' name='password' type='password'>"
					+ " <button class='button ' type='submit'>Sign in</button></form>"));
		} else if (path.equals("/home")) {
			String found = "";
			String need = form.getOrDefault("need", "").toLowerCase();
			for (int id = 1; id < products.length && !need.isEmpty(); id++) {
				if (products[id].toLowerCase().contains(need)) {
					found += "<li>" + products[id] + " <button type='button' id='add_to_cart_" + id + "' onclick='add(" + id + ")'>Add to basket</button></li>";
				}
			}
			send(exchange, 200, page(basket, "<form action='/home'><input id='need_input' name='need'> <button id='go'>Search</button></form><ul>" + found + "</ul>"
					+ "<div id='popup' style='display:none'><label><input type='checkbox' id='popup_requisition_line_form_response_attributes'> I have read and acknowledge the terms of this product</label> <span id='message'></span>"
					+ " <button class='ui-button ui-widget ui-state-default ui-corner-all ui-button-text-only' type='button' classname='green' role='button' onclick='save()'>Save</button></div>"
					+ "<script>var product; var acknowledge = document.getElementById('popup_requisition_line_form_response_attributes');"
					+ "function add(id) { product = id; acknowledge.checked = false; document.getElementById('popup').style.display = 'block'; }"
					+ "function save() { if (!acknowledge.checked) { document.getElementById('message').textContent = 'Please read and acknowledge'; return; }"
					+ " fetch('/requisition_lines?product=' + product, {method: 'POST'}).then(r => r.text()).then(link => {"
					+ " document.getElementById('popup').style.display = 'none'; document.getElementById('basket').innerHTML = link; }); }</script>"));
		} else if (path.equals("/requisition_lines")) {
			basket.put(++lines, Integer.parseInt(form.get("product")));
			send(exchange, 200, cart_link(basket));
		} else if (path.equals("/requisition_headers/delete_lines")) {
			basket.keySet().removeAll(form.keySet().stream().filter(key -> key.matches("\\d+")).map(Integer::valueOf).toList());
			send(exchange, 200, cart_link(basket));
		} else if (path.equals("/requisition_headers/clear_cart")) {
			basket.clear();
			redirect(exchange, "/requisition_headers/edit_cart");
		} else if (path.equals("/requisition_headers/edit_cart")) {
			String rows = "";
			for (Map.Entry<Integer, Integer> line : basket.entrySet()) {
				rows += "<tr><td><input type='checkbox' id='checked_lines_' name='checked_lines[]' value='" + line.getKey() + "'></td><td>" + products[line.getValue()] + "</td></tr>";
			}
			send(exchange, 200, page(basket, "<a id='clear_requisition_cart_link' href='/requisition_headers/clear_cart'>Clear basket</a><table>" + rows + "</table>"
					+ "<button type='button' id='delete_all' onclick='remove()'>Delete</button>"
					+ "<script>function remove() { if (!confirm('Delete the selected lines?')) return;"
					+ " var ticked = document.querySelectorAll('input[name=\"checked_lines[]\"]:checked');"
					+ " fetch('/requisition_headers/delete_lines', {method: 'POST', body: Array.from(ticked, box => box.value).join('&')}).then(r => r.text()).then(link => {"
					+ " ticked.forEach(box => box.closest('tr').remove()); document.getElementById('basket').innerHTML = link; }); }</script>"));
		} else {
			send(exchange, 404, "Not found");
		}
	}

	static String cart_link(Map<Integer, Integer> basket) {
		return basket.isEmpty() ? "" : "<a id='cart' href='/requisition_headers/edit_cart'>Basket (" + basket.size() + ")</a>";
	}

	static String page(Map<Integer, Integer> basket, String content) {
		return "<!DOCTYPE html><html><head><title>Wambo</title></head><body>"
				+ (basket == null ? "" : "<p><span id='basket'>" + cart_link(basket) + "</span> <a href='/logout'>Sign Out</a></p>") + content + "</body></html>";
	}

	static Map<String, String> form(String text) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
		}
		return form;
	}

	static void redirect(HttpExchange exchange, String location) throws Exception {
		exchange.getResponseHeaders().add("Location", location);
		send(exchange, 303, "");
	}

	static void send(HttpExchange exchange, int code, String text) throws java.io.IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
