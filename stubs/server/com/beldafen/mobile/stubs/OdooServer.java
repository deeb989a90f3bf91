// Stand-in for the app's Odoo server: a small XML-RPC server on loopback.
package com.beldafen.mobile.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Answers Odoo's XML-RPC API: on /xmlrpc/2/common "version"
 * and "authenticate" (the uid of the one API login, or false), on /xmlrpc/2/object "execute_kw" with
 * search_read, create, write and unlink, checked against the database, uid and password. Records live
 * in memory per model, seeded from odoo-seed.json, which also names each model's many-to-one fields
 * (read back as [id, name]) and the defaults that create applies. Binds a free port on 127.0.0.1:
 * getPort() tells it, shutdown() stops the server.
 */
public class OdooServer extends WebServer {
    private static final int UID = 2;

    private static class Data {
        Map<String, Map<String, String>> many2one;
        Map<String, Map<String, Object>> defaults;
        Map<String, List<Map<String, Object>>> seed;
    }

    private final String db;
    private final String login;
    private final String password;
    private final Data data;
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private int lastId;

    public OdooServer(String db, String login, String password) throws IOException {
        super(0, InetAddress.getLoopbackAddress());
        this.db = db;
        this.login = login;
        this.password = password;
        // whole numbers become Integer (XML-RPC's i4), the others Double
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(in -> {
            String number = in.nextString();
            return number.contains(".") ? (Number) Double.valueOf(number) : Integer.valueOf(number);
        }).create();
        try (Reader in = new InputStreamReader(OdooServer.class.getResourceAsStream("/odoo-seed.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        data.seed.forEach((model, seed) -> seed.forEach(values -> create(model, values)));
        getXmlRpcServer().setHandlerMapping(name -> this::call);
        start();
    }

    /** The records of a model, in id order, as the server holds them. */
    public synchronized List<Map<String, Object>> records(String model) {
        return records.computeIfAbsent(model, m -> new ArrayList<>());
    }

    /** Odoo's create: the model's defaults, then the values; a new id and create_date unless given. */
    public synchronized int create(String model, Map<String, Object> values) {
        Map<String, Object> record = new HashMap<>(data.defaults.getOrDefault(model, Map.of()));
        record.putAll(values);
        int id = (int) record.getOrDefault("id", lastId + 1);
        lastId = Math.max(lastId, id);
        record.put("id", id);
        record.putIfAbsent("create_date", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        records(model).add(record);
        return id;
    }

    @SuppressWarnings("unchecked")
    private synchronized Object call(XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);

        switch (request.getMethodName()) {
            case "version":
                return Map.of("server_version", "14.0", "protocol_version", 1);
            case "authenticate":
                return db.equals(p[0]) && login.equals(p[1]) && password.equals(p[2]) ? (Object) UID : false;
            case "execute_kw":
                if (!db.equals(p[0]) || !p[1].equals(UID) || !password.equals(p[2])) throw new XmlRpcException("Access Denied");
                String model = (String) p[3];
                Object[] args = (Object[]) p[5];
                Map<String, Object> kwargs = p.length > 6 ? (Map<String, Object>) p[6] : Map.of();
                switch ((String) p[4]) {
                    case "search_read":
                        return searchRead(model, args.length > 0 ? (Object[]) args[0] : new Object[0], kwargs);
                    case "create":
                        return create(model, (Map<String, Object>) args[0]);
                    case "write":
                        for (Map<String, Object> record : find(model, (Object[]) args[0])) record.putAll((Map<String, Object>) args[1]);
                        return true;
                    case "unlink":
                        records(model).removeAll(find(model, (Object[]) args[0]));
                        return true;
                }
        }
        throw new XmlRpcException("Unsupported call: " + request.getMethodName());
    }

    private Object[] searchRead(String model, Object[] domain, Map<String, Object> kwargs) {
        Object[] fields = (Object[]) kwargs.getOrDefault("fields", new Object[0]);
        int limit = (int) kwargs.getOrDefault("limit", 0);
        return records(model).stream()
                .filter(record -> Arrays.stream(domain).allMatch(term -> matches(record, (Object[]) term)))
                .skip((int) kwargs.getOrDefault("offset", 0))
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .map(record -> read(model, record, fields))
                .toArray();
    }

    /** One domain triple [field, operator, value]; an unset field counts as false. */
    private static boolean matches(Map<String, Object> record, Object[] term) {
        Object value = record.getOrDefault(term[0], false);
        boolean equal = String.valueOf(value).equals(String.valueOf(term[2]));
        switch ((String) term[1]) {
            case "=":
                return equal;
            case "<>":
            case "!=":
                return !equal;
            case "ilike":
                return value instanceof String && ((String) value).toLowerCase().contains(String.valueOf(term[2]).toLowerCase());
        }
        throw new IllegalArgumentException("Unsupported operator: " + term[1]);
    }

    /** The requested fields (all when none): false when unset, many-to-one ones as [id, name]. */
    private Map<String, Object> read(String model, Map<String, Object> record, Object[] fields) {
        Map<String, String> many2one = data.many2one.getOrDefault(model, Map.of());
        Map<String, Object> row = new HashMap<>();
        row.put("id", record.get("id"));
        for (Object field : fields.length > 0 ? Arrays.asList(fields) : new ArrayList<>(record.keySet())) {
            Object value = record.getOrDefault(field, false);
            row.put((String) field, many2one.containsKey(field) ? nameOf(many2one.get(field), value) : value);
        }
        return row;
    }

    private Object nameOf(String model, Object id) {
        for (Map<String, Object> target : records(model)) {
            if (String.valueOf(target.get("id")).equals(String.valueOf(id))) {
                return new Object[]{target.get("id"), target.getOrDefault("name", model + "," + id)};
            }
        }
        return false;
    }

    private List<Map<String, Object>> find(String model, Object[] ids) throws XmlRpcException {
        List<Map<String, Object>> found = records(model).stream()
                .filter(record -> Arrays.asList(ids).contains(record.get("id")))
                .collect(Collectors.toList());
        if (found.size() < ids.length) throw new XmlRpcException("Record does not exist or has been deleted");
        return found;
    }
}
