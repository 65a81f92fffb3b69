package com.weltario.play.server;

import com.android.vending.billing.StandInPlayStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the SDK's pay server, which can't be had here: an HTTP server on 127.0.0.1 that
 * verifies a purchase with the stand-in Play store and delivers each paid order once.
 * /notifyGoogle answers code 1 with the product's price, currency and a new transaction id, -30
 * for an order already delivered and 0 for a purchase the store does not know as paid.
 * /pushLog and /tracking keep what they receive and answer code 1.
 */
public class StandInPayServer {
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> trackings = Collections.synchronizedList(new ArrayList<String>());
    private final StandInPlayStore store;
    private final Set<String> delivered = new HashSet<String>();
    private long transactions = 1000;
    private HttpServer server;

    public StandInPayServer(StandInPlayStore store) {
        this.store = store;
    }

    /** Starts on a free port and gives the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String data = formField(exchange, "data");
                String path = exchange.getRequestURI().getPath();
                String answer = "{\"code\":1}";
                int status = 200;
                if (path.equals("/notifyGoogle")) {
                    answer = notifyGoogle(data);
                } else if (path.equals("/pushLog")) {
                    logs.add(data);
                } else if (path.equals("/tracking")) {
                    trackings.add(data);
                } else {
                    status = 404;
                }
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String notifyGoogle(String purchaseJson) {
        String token = JsonParser.parseString(purchaseJson).getAsJsonObject().get("mToken").getAsString();
        StandInPlayStore.Product product = store.paidProduct(token);
        JsonObject answer = new JsonObject();
        if (product == null) {
            answer.addProperty("code", 0);
            answer.addProperty("message", "The store does not know this purchase as paid.");
        } else if (!delivered.add(token)) {
            answer.addProperty("code", -30);
            answer.addProperty("message", "This order was delivered already.");
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("nutsValue", product.price);
            data.addProperty("tradeCurrency", product.currency);
            data.addProperty("transactionId", ++transactions);
            answer.addProperty("code", 1);
            answer.addProperty("message", "success");
            answer.add("data", data);
        }
        return answer.toString();
    }

    private static String formField(HttpExchange exchange, String name) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], "UTF-8");
        }
        return null;
    }
}
