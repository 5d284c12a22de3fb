/*
 * Stand-in for the TaiShin payment gateway (TSPG), which can't be had here. It keeps its orders in
 * memory: a payment (tx_type 1) opens an unpaid order with a hosted payment page, a GET on that page
 * pays it and sends the browser to the order's post_back_url, and a status query (tx_type 7) answers
 * what it holds, with the instalments in cents once paid. Start it with: GatewayStub <port>
 */
package tspg;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GatewayStub {

	private final HttpServer server;
	private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
	private final AtomicLong transactions = new AtomicLong(System.currentTimeMillis() % 1000000);

	public GatewayStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The payment's params as the gateway received them, with the order's own state beside them.
	 */
	public JsonObject getOrder(String orderNo) {
		return orders.get(orderNo);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("GET")) {
				payPage(exchange);
				return;
			}
			JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			int txType = request.get("tx_type").getAsInt();
			JsonObject params = request.getAsJsonObject("params");
			JsonObject answer;
			if (txType == 1) {
				answer = payment(exchange, request.get("pay_type").getAsInt(), params);
			} else if (txType == 7) {
				answer = query(params.get("order_no").getAsString());
			} else {
				answer = new JsonObject();
				answer.addProperty("ret_code", "-1");
				answer.addProperty("ret_msg", "Unknown tx_type " + txType);
			}
			JsonObject response = new JsonObject();
			response.addProperty("tx_type", txType);
			response.add("params", answer);
			send(exchange, 200, response.toString());
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e));
		}
	}

	private JsonObject payment(HttpExchange exchange, int payType, JsonObject params) {
		String orderNo = params.get("order_no").getAsString();
		JsonObject order = params.deepCopy();
		order.addProperty("pay_type", payType);
		order.addProperty("order_status", "01");
		JsonObject answer = new JsonObject();
		answer.addProperty("order_no", orderNo);
		if (orders.putIfAbsent(orderNo, order) != null) {
			answer.addProperty("ret_code", "-1");
			answer.addProperty("ret_msg", "Order number already used");
			return answer;
		}
		answer.addProperty("ret_code", "00");
		answer.addProperty("ret_msg", "Order accepted");
		answer.addProperty("hpp_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/hpp?order_no=" + encode(orderNo));
		return answer;
	}

	private JsonObject query(String orderNo) {
		JsonObject order = orders.get(orderNo);
		JsonObject answer = new JsonObject();
		answer.addProperty("order_no", orderNo);
		if (order == null) {
			answer.addProperty("ret_code", "-323");
			answer.addProperty("ret_msg", "Transaction not found");
			return answer;
		}
		answer.addProperty("ret_code", "00");
		answer.addProperty("ret_msg", "Query done");
		answer.addProperty("order_status", order.get("order_status").getAsString());
		if (order.has("purchase_date")) {
			answer.addProperty("purchase_date", order.get("purchase_date").getAsString());
			answer.addProperty("auth_id_resp", order.get("auth_id_resp").getAsString());
			answer.addProperty(order.get("pay_type").getAsInt() == 2 ? "qid" : "rrn", order.get("tran_id").getAsString());
			if (order.has("install_period")) {
				long period = Long.parseLong(order.get("install_period").getAsString());
				long cents = Math.round(order.get("amount").getAsDouble());
				long pay = cents / period;
				answer.addProperty("install_order_no", "I" + order.get("tran_id").getAsString());
				answer.addProperty("install_period", String.valueOf(period));
				answer.addProperty("install_down_pay", String.valueOf(cents - pay * (period - 1)));
				answer.addProperty("install_pay", String.valueOf(pay));
			}
		}
		return answer;
	}

	// The customer pays on the hosted payment page
	private void payPage(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String orderNo = query == null ? "" : URLDecoder.decode(query.replaceFirst("^order_no=", ""), StandardCharsets.UTF_8);
		JsonObject order = orders.get(orderNo);
		if (order == null) {
			send(exchange, 404, "No such order");
			return;
		}
		long tranId = transactions.incrementAndGet();
		order.addProperty("order_status", "02");
		order.addProperty("purchase_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		order.addProperty("auth_id_resp", String.format("%06d", tranId % 1000000));
		order.addProperty("tran_id", String.valueOf(tranId));
		String postBack = order.get("post_back_url").getAsString();
		exchange.getResponseHeaders().add("Location", postBack + (postBack.contains("?") ? "&" : "?")
				+ "order_no=" + encode(orderNo) + "&ret_code=00&ret_msg=" + encode("Approved"));
		send(exchange, 302, "");
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]));
		System.out.println("TSPG stand-in listening on http://127.0.0.1:" + stub.getPort());
	}
}
