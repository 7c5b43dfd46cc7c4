/*
 * Stand-in for the rider service's backend (the taxi server), which cannot be had here: a small
 * working replacement in plain Java, in memory, that answers every endpoint the app calls with the
 * reply fields its callers read, computed from the requests, its own state
 * and the data files beside this class (lines.json, index.json, drivers.json, cities.json, read from
 * the classpath as /taxiserver/*.json).
 *
 * Transport, as the app's fixed URLs need (no port in them):
 *   HTTPS on 127.0.0.1:443 - POST /<endpoint>, form body "k=v&k=v", URL-encoded UTF-8 (as TomHttp
 *     sends it), the same handlers for every Host: customer.cabservice.example,
 *     customer.taxi.example (/postexception of the crash handler), customer.ride.example (/city).
 *   WSS on 127.0.0.2:443 - /ws/<token>; a socket with an unknown token is closed (the app reconnects
 *     10 s later with the token it then holds). Every order state change (driver calls below, the
 *     rider's cancel, markPaid) is pushed as {"orderno":..,"status":..} to the sockets of its rider.
 *   TLS key store: system property taxiserver.keystore (default target/tls/server.p12), PKCS12,
 *   password "changeit".
 * Replies are JSON with a top-level string "error": "0" ok, "1" failure with "msg", "44" unknown or
 * empty token (msg 请登录), "2" order_1 while an order is in progress; checkorder answers the order
 * state as error: 666 waiting for a driver, 555 driver coming, 444 driver arrived, 333 in service,
 * 222 waiting for payment, 000 paid (or, token only, no order in progress), 111 cancelled.
 *
 * Public API (for the start class, runs and tests):
 *   static TaxiServer startOnce()     binds the first time in this JVM, returns the running instance after
 *   static void main(String[])        runs it alone until killed; lines on stdin act as a driver:
 *                                     "apply|accept|arrive|start|finish <orderno>", "sms <mobile>"
 *   String lastSmsCode(String mobile) the SMS code last sent to that mobile (null if none)
 *   String tokenFor(String mobile)    creates the account if needed and logs it in; returns a new token
 *   driver side, each pushes on the rider's sockets (IllegalStateException when the state does not fit):
 *     String applyCarpool(String orderNo)  nearest free driver offers to take a level 2/3 order (subOrder
 *                                          entry); returns the offer's number (what confirmshunfeng sends)
 *     void accept(String orderNo)          666 -> 555, nearest free driver
 *     void arrive(String orderNo)          555 -> 444
 *     void start(String orderNo)           444 -> 333
 *     void finish(String orderNo)          333 -> 222, order_priceTotal set
 *   void markPaid(String orderNo)     222 -> 000 (a test's own call; nothing in the server pays)
 *   read accessors: JSONObject order(String orderNo) (checkorder's data plus order_status, null if
 *     none), List<JSONObject> suggestions() {mobile,content,type}, List<JSONObject> exceptions()
 *     {host,exception_location,exception}, List<JSONObject> uploads(String mobile) {lat,lng},
 *     Integer rating(String orderNo), int requests(String endpoint) (how many it has answered)
 */
package taxiserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class TaxiServer {
    private static final int CHECK_TIME = 10000;        // ms between the app's checkorder polls
    private static final int SMS_INTERVAL = 60;         // s before a new code may be asked
    private static final long SMS_VALID = 10 * 60 * 1000L;
    private static final double NEARBY_KM = 5.0;
    private static final double SPEED_KMH = 30.0;       // city driving speed for durations
    private static final double ROAD_FACTOR = 1.3;      // road distance / straight-line distance
    private static final int PAGE_SIZE = 20;
    private static final String[] LEVEL_NAMES = {"快车", "专车", "合乘车", "顺风车"};
    // per car level: start fee, per km, per minute (fen)
    private static final int[][] TARIFF = {{1000, 180, 40}, {1400, 290, 60}, {800, 150, 30}, {600, 120, 0}};
    private static final String WX_APPID = "YOUR_WX_APP_ID";    // the id FragmentOrderPay registers
    private static final String WX_PARTNER = "1900000109";
    private static final String WX_KEY = "taxiserverstandinmerchantkey0000";
    private static final String ALI_APPID = "2021000000000000";

    private static TaxiServer instance;

    private final JSONObject lines = JSON.parseObject(resource("lines.json"), Feature.OrderedField);
    private final JSONObject index = JSON.parseObject(resource("index.json"), Feature.OrderedField);
    private final String cities = resource("cities.json");
    private final List<Driver> fleet = new ArrayList<>();

    private final Map<String, Account> accounts = new HashMap<>();      // by mobile
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();               // by mobile
    private final Map<String, Order> orders = new LinkedHashMap<>();    // by number, oldest first
    private final Map<String, Integer> ratings = new HashMap<>();
    private final List<JSONObject> suggestions = new ArrayList<>();
    private final List<JSONObject> exceptions = new ArrayList<>();
    private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();      // by endpoint
    private final SecureRandom random = new SecureRandom();
    private int orderSeq;
    private KeyPair aliKey;

    private static class Account {
        String mobile;
        String nickname;
        List<JSONObject> uploads = new ArrayList<>();
    }

    private static class Sms {
        String code;
        long sentAt;
    }

    private static class Driver {
        String name, mobile, carNumber, servicePoint, carPic, sex, place;
        double baseLat, baseLng, lat, lng, heading;
        Order order;    // the order the driver is serving, null when free
    }

    private static class Offer {
        String number;
        Driver driver;
        String startTime;
    }

    private static class Order {
        String number;
        Account account;
        int level, people, appType;
        String appTimeStr = "";
        String startPlace, endPlace, lineId = "";
        double startLat, startLng, endLat, endLng;
        float lineMoney;
        String state = "666";
        long since = System.currentTimeMillis();   // when the state was entered
        Driver driver;
        double fromLat, fromLng;                    // driver's position when the state was entered
        int priceFen = -1;
        String payTime = "";
        List<Offer> offers = new ArrayList<>();
    }

    private TaxiServer() {
        JSONArray drivers = JSON.parseArray(resource("drivers.json"));
        for (int i = 0; i < drivers.size(); i++) {
            JSONObject d = drivers.getJSONObject(i);
            Driver driver = new Driver();
            driver.name = d.getString("name");
            driver.mobile = d.getString("mobile");
            driver.carNumber = d.getString("carNumber");
            driver.servicePoint = d.getString("servicePoint");
            driver.carPic = d.getString("carPic");
            driver.sex = d.getString("sex");
            driver.place = d.getString("place");
            driver.baseLat = driver.lat = d.getDoubleValue("lat");
            driver.baseLng = driver.lng = d.getDoubleValue("lng");
            driver.heading = i * 77 % 360;
            fleet.add(driver);
        }
    }

    // ------------------------------------------------------------------ start

    public static synchronized TaxiServer startOnce() {
        if (instance != null) {
            return instance;
        }
        try {
            TaxiServer server = new TaxiServer();
            SSLContext tls = tls();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", server::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            try {
                server.startPush(tls);
            } catch (Exception e) {
                https.stop(0);
                throw e;
            }
            instance = server;
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("taxiserver could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        TaxiServer server = startOnce();
        System.out.println("taxiserver: HTTPS on 127.0.0.1:443 (customer.cabservice.example, customer.taxi.example,"
                + " customer.ride.example), WSS on 127.0.0.2:443 (push.cabservice.example/ws/<token>)");
        System.out.println("taxiserver: driver commands on stdin: apply|accept|arrive|start|finish <orderno>, sms <mobile>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            if (w.length != 2) {
                continue;
            }
            try {
                switch (w[0]) {
                    case "apply": System.out.println("offer " + server.applyCarpool(w[1])); break;
                    case "accept": server.accept(w[1]); break;
                    case "arrive": server.arrive(w[1]); break;
                    case "start": server.start(w[1]); break;
                    case "finish": server.finish(w[1]); break;
                    case "sms": System.out.println("code " + server.lastSmsCode(w[1])); break;
                    default: System.out.println("unknown command " + w[0]);
                }
            } catch (IllegalStateException e) {
                System.out.println(e.getMessage());
            }
        }
        Thread.currentThread().join();
    }

    private static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("taxiserver.keystore", "target/tls/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void startPush(SSLContext tls) throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Exception[] failed = new Exception[1];
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.2", 443)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String path = handshake.getResourceDescriptor();
                String token = path.startsWith("/ws/") ? path.substring(4) : "";
                boolean known;
                synchronized (TaxiServer.this) {
                    known = tokens.containsKey(token);
                }
                System.out.println("taxiserver ws open " + path + (known ? "" : " -> closed, unknown token"));
                if (known) {
                    sockets.put(conn, token);
                } else {
                    conn.close(1008, "请登录");
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                sockets.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failed[0] = ex;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        ws.setReuseAddr(true);
        ws.start();
        if (!started.await(10, TimeUnit.SECONDS) || failed[0] != null) {
            throw new IOException("push socket did not start on 127.0.0.2:443", failed[0]);
        }
    }

    private static String resource(String name) {
        try (InputStream in = TaxiServer.class.getResourceAsStream("/taxiserver/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource /taxiserver/" + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = parse(ex.getRequestBody());
        JSONObject reply;
        int status = 200;
        try {
            reply = dispatch(path, p, ex.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = msg("1", "服务器错误");
            status = 500;
        }
        if (reply == null) {
            reply = msg("1", "未知接口");
            status = 404;
        }
        String params = p.toString();
        System.out.println("taxiserver /" + path + " " + (params.length() > 80 ? params.substring(0, 80) + "…" : params)
                + " -> " + reply.getString("error"));
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Splits on & and the first =, then URL-decodes (UTF-8) each name and value; a piece without = has an empty value. */
    private static Map<String, String> parse(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        Map<String, String> p = new LinkedHashMap<>();
        for (String piece : buf.toString(StandardCharsets.UTF_8).split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = eq < 0 ? piece : piece.substring(0, eq);
            p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private synchronized JSONObject dispatch(String path, Map<String, String> p, String host) {
        requests.merge(path, 1, Integer::sum);
        switch (path) {
            case "getcaptcha": return getcaptcha(p);
            case "login": return login(p);
            case "index": return index(p);
            case "lines": return lines(p);
            case "carneaby": return carneaby(p);
            case "postexception": return postexception(p, host);
            case "city": return JSON.parseObject(cities, Feature.OrderedField);
            case "wxpayapp": return wxpayapp(p);
            case "alipay": return alipay(p);
            default:
        }
        Account a = tokens.get(str(p, "token"));
        switch (path) {
            case "checkorder": case "uploadlocation": case "checkprice": case "order_1": case "cancelorder":
            case "confirmshunfeng": case "pinfen": case "getnickname": case "savenickname": case "suggestion":
            case "myorders": case "myorderdetail": case "checkorderapp": case "cancelorderapp":
                if (a == null) {
                    return msg("44", "请登录");
                }
                break;
            default:
                return null;
        }
        switch (path) {
            case "checkorder": return checkorder(a, p);
            case "uploadlocation": return uploadlocation(a, p);
            case "checkprice": return checkprice(p);
            case "order_1": return order1(a, p);
            case "cancelorder": return cancelorder(a, p);
            case "confirmshunfeng": return confirmshunfeng(a, p);
            case "pinfen": return pinfen(a, p);
            case "getnickname": return msg("0", a.nickname);
            case "savenickname": return savenickname(a, p);
            case "suggestion": return suggestion(a, p);
            case "myorders": return myorders(a, p);
            case "myorderdetail": return myorderdetail(a, p);
            case "checkorderapp": return checkorderapp(a);
            default: return cancelorderapp(a);
        }
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject getcaptcha(Map<String, String> p) {
        String mobile = str(p, "mobile");
        if (!mobile.matches("1[3-9]\\d{9}")) {
            return msg("1", "请输入正确手机号码");
        }
        Sms last = sms.get(mobile);
        long now = System.currentTimeMillis();
        if (last != null && now - last.sentAt < SMS_INTERVAL * 1000L) {
            return msg("1", "请稍后再试");
        }
        Sms s = new Sms();
        s.code = String.format("%06d", random.nextInt(1000000));
        s.sentAt = now;
        sms.put(mobile, s);
        System.out.println("SMS to " + mobile + ": " + s.code);
        return msg("0", SMS_INTERVAL);
    }

    private JSONObject login(Map<String, String> p) {
        String mobile = str(p, "mobile");
        Sms s = sms.get(mobile);
        if (s == null || !s.code.equals(str(p, "captcha")) || System.currentTimeMillis() - s.sentAt > SMS_VALID) {
            return msg("1", "验证码错误");
        }
        sms.remove(mobile);
        return msg("0", newToken(mobile));
    }

    private String newToken(String mobile) {
        Account a = accounts.get(mobile);
        if (a == null) {
            a = new Account();
            a.mobile = mobile;
            a.nickname = mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
            accounts.put(mobile, a);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    private JSONObject savenickname(Account a, Map<String, String> p) {
        String nickname = str(p, "nickname").trim();
        if (nickname.isEmpty()) {
            return msg("1", "请输入昵称");
        }
        a.nickname = nickname;
        return msg("0", "保存成功");
    }

    private JSONObject suggestion(Account a, Map<String, String> p) {
        String content = str(p, "content").trim();
        String type = str(p, "type");
        if (content.isEmpty()) {
            return msg("1", "请输入内容");
        }
        if (!type.equals("0") && !type.equals("1")) {
            return msg("1", "请选择类型");
        }
        JSONObject s = new JSONObject(true);
        s.put("mobile", a.mobile);
        s.put("content", content);
        s.put("type", Integer.parseInt(type));
        suggestions.add(s);
        return msg("0", "提交成功");
    }

    private JSONObject uploadlocation(Account a, Map<String, String> p) {
        Double lat = coord(p, "lat", 90), lng = coord(p, "lng", 180);
        if (lat == null || lng == null) {
            return msg("1", "位置有误");
        }
        JSONObject u = new JSONObject(true);
        u.put("lat", lat);
        u.put("lng", lng);
        a.uploads.add(u);
        return msg("0", "");
    }

    private JSONObject postexception(Map<String, String> p, String host) {
        JSONObject e = new JSONObject(true);
        e.put("host", host);
        e.put("exception_location", str(p, "exception_location"));
        e.put("exception", str(p, "exception"));
        exceptions.add(e);
        return msg("0", "");
    }

    // ------------------------------------------------------------------ city data, routes, cars

    private JSONObject index(Map<String, String> p) {
        JSONObject city = index.getJSONObject(str(p, "city"));
        JSONObject r = msg("0", "");
        r.put("data", city != null ? city : index.getJSONObject("default"));
        return r;
    }

    private JSONObject lines(Map<String, String> p) {
        JSONArray data = lines.getJSONArray(str(p, "district"));
        JSONObject r = msg("0", "");
        r.put("data", data != null ? data : new JSONArray());
        return r;
    }

    private JSONObject findLine(String id) {
        for (String district : lines.keySet()) {
            JSONArray list = lines.getJSONArray(district);
            for (int i = 0; i < list.size(); i++) {
                if (list.getJSONObject(i).getString("id").equals(id)) {
                    return list.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Free drivers within NEARBY_KM, each moving 20 s along its heading (and staying near its base). */
    private JSONObject carneaby(Map<String, String> p) {
        Double lat = coord(p, "lat", 90), lng = coord(p, "lng", 180);
        if (lat == null || lng == null) {
            return msg("1", "位置有误");
        }
        JSONArray data = new JSONArray();
        for (Driver d : fleet) {
            if (d.order != null || km(lat, lng, d.lat, d.lng) > NEARBY_KM) {
                continue;
            }
            if (km(d.lat, d.lng, d.baseLat, d.baseLng) > 2) {
                d.heading = Math.toDegrees(Math.atan2((d.baseLng - d.lng) * Math.cos(Math.toRadians(d.lat)), d.baseLat - d.lat));
            } else {
                d.heading = (d.heading + random.nextInt(61) - 30 + 360) % 360;
            }
            int duration = 20;
            double step = SPEED_KMH * duration / 3600;
            double toLat = d.lat + step * Math.cos(Math.toRadians(d.heading)) / 111.32;
            double toLng = d.lng + step * Math.sin(Math.toRadians(d.heading)) / (111.32 * Math.cos(Math.toRadians(d.lat)));
            data.add(points(duration, d.lat, d.lng, toLat, toLng));
            d.lat = toLat;
            d.lng = toLng;
        }
        JSONObject r = msg("0", "");
        r.put("data", data);
        return r;
    }

    // ------------------------------------------------------------------ price and orders

    private JSONObject checkprice(Map<String, String> p) {
        Double sLat = coord(p, "startlat", 90), sLng = coord(p, "startlng", 180);
        Double eLat = coord(p, "endlat", 90), eLng = coord(p, "endlng", 180);
        int level = level(str(p, "carlevel"));
        int num = people(str(p, "num"));
        if (sLat == null || sLng == null || eLat == null || eLng == null) {
            return msg("1", "起点或终点有误");
        }
        if (level < 0 || num < 0) {
            return msg("1", "车型或人数有误");
        }
        double road = km(sLat, sLng, eLat, eLng) * ROAD_FACTOR;
        JSONObject data = new JSONObject(true);
        data.put("totalPrice", price(level, num, road));
        data.put("distance", String.format("%.1f", road));
        data.put("duration", minutes(road));
        JSONObject r = msg("0", "");
        r.put("data", data);
        return r;
    }

    private static int minutes(double roadKm) {
        return Math.max(1, (int) Math.ceil(roadKm / SPEED_KMH * 60));
    }

    /** Fen: start fee + per km + per minute of the car level; shared seats (num < 4) pay a part. */
    private static int price(int level, int num, double roadKm) {
        int[] t = TARIFF[level];
        double full = t[0] + t[1] * roadKm + t[2] * minutes(roadKm);
        double share = num >= 4 ? 1.0 : Math.min(1.0, 0.4 + 0.2 * num);
        return (int) Math.round(full * share);
    }

    private JSONObject order1(Account a, Map<String, String> p) {
        for (Order o : orders.values()) {
            if (o.account == a && inProgress(o)) {
                return msg("2", "您有进行中的订单");
            }
        }
        Order o = new Order();
        o.account = a;
        JSONObject line = null;
        if (!str(p, "lineid").isEmpty()) {
            line = findLine(str(p, "lineid"));
            if (line == null) {
                return msg("1", "线路不存在");
            }
        }
        Double sLat = coord(p, "startlat", 90), sLng = coord(p, "startlng", 180);
        Double eLat = line != null ? line.getDouble("endLat") : coord(p, "endlat", 90);
        Double eLng = line != null ? line.getDouble("endLng") : coord(p, "endlng", 180);
        o.startPlace = line != null ? line.getString("startplace") : str(p, "startplace");
        o.endPlace = line != null ? line.getString("endplace") : str(p, "endplace");
        if (sLat == null || sLng == null || eLat == null || eLng == null || o.startPlace.isEmpty() || o.endPlace.isEmpty()) {
            return msg("1", "请选择起点和终点");
        }
        o.startLat = sLat;
        o.startLng = sLng;
        o.endLat = eLat;
        o.endLng = eLng;
        o.level = level(str(p, "carlevel"));
        o.people = people(str(p, "peoplenum"));
        if (o.level < 0 || o.people < 0) {
            return msg("1", "车型或人数有误");
        }
        if (line != null) {
            o.lineId = line.getString("id");
            o.lineMoney = line.getFloatValue("money");
        }
        String appTime = str(p, "apptime");
        if (!appTime.isEmpty()) {
            try {
                Date when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(appTime);
                if (when.getTime() < System.currentTimeMillis() - 60000) {
                    return msg("1", "预约时间已过");
                }
                o.appType = 1;
                o.appTimeStr = new SimpleDateFormat("MM月dd日 HH:mm").format(when);
            } catch (java.text.ParseException e) {
                return msg("1", "预约时间有误");
            }
        }
        o.number = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", ++orderSeq % 1000);
        orders.put(o.number, o);
        return msg("0", o.number);
    }

    private static boolean inProgress(Order o) {
        return "666 555 444 333 222".contains(o.state);
    }

    private JSONObject checkorder(Account a, Map<String, String> p) {
        String no = str(p, "orderno");
        Order found = null;
        if (no.isEmpty()) {
            for (Order o : orders.values()) {
                if (o.account == a && inProgress(o)) {
                    found = o;
                }
            }
        } else {
            found = orders.get(no);
            if (found != null && found.account != a) {
                found = null;
            }
        }
        JSONObject r;
        JSONArray subOrder = new JSONArray();
        if (found == null) {
            r = msg(no.isEmpty() ? "000" : "1", no.isEmpty() ? "没有进行中的订单" : "订单不存在");
            JSONObject data = new JSONObject(true);
            data.put("order_checkTime", CHECK_TIME);
            r.put("data", data);
        } else {
            r = msg(found.state, "");
            r.put("data", data(found));
            if (found.state.equals("666")) {
                for (Offer offer : found.offers) {
                    subOrder.add(offer(found, offer));
                }
            }
        }
        r.put("subOrder", subOrder);
        return r;
    }

    private JSONObject cancelorder(Account a, Map<String, String> p) {
        Order o = orders.get(str(p, "orderno"));
        if (o == null || o.account != a) {
            return msg("1", "订单不存在");
        }
        if (!"666 555 444".contains(o.state)) {
            return msg("1", "订单已开始或已结束，无法取消");
        }
        cancel(o);
        return msg("0", "取消成功");
    }

    private JSONObject confirmshunfeng(Account a, Map<String, String> p) {
        String offerNo = str(p, "orderno");
        for (Order o : orders.values()) {
            for (Offer offer : o.offers) {
                if (offer.number.equals(offerNo) && o.account == a) {
                    if (!o.state.equals("666") || offer.driver.order != null) {
                        return msg("1", "该行程已失效");
                    }
                    assign(o, offer.driver);
                    return msg("0", "确认成功");
                }
            }
        }
        return msg("1", "行程不存在");
    }

    private JSONObject checkorderapp(Account a) {
        Order o = booked(a);
        if (o == null) {
            return msg("1", "没有预约订单");
        }
        int code = "666 555 444 333".indexOf(o.state) / 4;
        String[] texts = {"等待司机接单", "司机已接单", "司机已到达", "服务中"};
        JSONObject data = new JSONObject(true);
        data.put("startPlace", o.startPlace);
        data.put("endPlace", o.endPlace);
        data.put("appTime", o.appTimeStr);
        data.put("status", texts[code]);
        data.put("statusCode", code);
        data.put("driverName", o.driver != null ? o.driver.name : "");
        data.put("driverMobile", o.driver != null ? o.driver.mobile : "");
        data.put("carPhoto", o.driver != null ? o.driver.carPic : "");
        data.put("carNumber", o.driver != null ? o.driver.carNumber : "");
        data.put("carLevel", LEVEL_NAMES[o.level]);
        JSONObject r = msg("0", "");
        r.put("data", data);
        return r;
    }

    private JSONObject cancelorderapp(Account a) {
        Order o = booked(a);
        if (o == null) {
            return msg("1", "没有预约订单");
        }
        if (o.state.equals("333")) {
            return msg("1", "订单已开始，无法取消");
        }
        cancel(o);
        return msg("0", "取消成功");
    }

    /** The rider's latest booked order that is not finished yet (666 to 333). */
    private Order booked(Account a) {
        Order found = null;
        for (Order o : orders.values()) {
            if (o.account == a && o.appType == 1 && "666 555 444 333".contains(o.state)) {
                found = o;
            }
        }
        return found;
    }

    private JSONObject myorders(Account a, Map<String, String> p) {
        int page;
        try {
            page = Integer.parseInt(str(p, "page"));
        } catch (NumberFormatException e) {
            return msg("1", "页码有误");
        }
        List<Order> paid = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.account == a && o.state.equals("000")) {
                paid.add(0, o);     // newest first
            }
        }
        JSONArray data = new JSONArray();
        for (int i = page * PAGE_SIZE; i >= 0 && i < paid.size() && i < (page + 1) * PAGE_SIZE; i++) {
            data.add(history(paid.get(i)));
        }
        JSONObject r = msg("0", "");
        r.put("data", data);
        return r;
    }

    private JSONObject myorderdetail(Account a, Map<String, String> p) {
        Order o = orders.get(str(p, "ordernumber"));
        if (o == null || o.account != a) {
            return msg("1", "订单不存在");
        }
        JSONObject data = history(o);
        data.put("driverName", o.driver != null ? o.driver.name : "");
        data.put("carNumber", o.driver != null ? o.driver.carNumber : "");
        data.put("driverMobile", o.driver != null ? o.driver.mobile : "");
        JSONObject r = msg("0", "");
        r.put("data", data);
        return r;
    }

    private JSONObject history(Order o) {
        JSONObject h = new JSONObject(true);
        h.put("orderNumber", o.number);
        h.put("startPlace", o.startPlace);
        h.put("endPlace", o.endPlace);
        h.put("payTime", o.payTime);
        h.put("priceTotal", yuan(o));
        h.put("carPic", o.driver != null ? o.driver.carPic : "");
        return h;
    }

    private JSONObject pinfen(Account a, Map<String, String> p) {
        Order o = orders.get(str(p, "orderno"));
        if (o == null || o.account != a) {
            return msg("1", "订单不存在");
        }
        int point;
        try {
            point = Integer.parseInt(str(p, "point"));
        } catch (NumberFormatException e) {
            point = 0;
        }
        if (point < 1 || point > 5) {
            return msg("1", "请选择1到5星");
        }
        if (!o.state.equals("222") && !o.state.equals("000")) {
            return msg("1", "行程结束后才能评价");
        }
        ratings.put(o.number, point);
        return msg("0", "评价成功");
    }

    // ------------------------------------------------------------------ payment (prepay only)

    private JSONObject wxpayapp(Map<String, String> p) {
        Order o = orders.get(str(p, "orderno"));
        if (o == null || !o.state.equals("222")) {
            return msg("1", o == null ? "订单不存在" : "订单无需支付");
        }
        Map<String, String> f = new TreeMap<>();
        f.put("appid", WX_APPID);
        f.put("partnerid", WX_PARTNER);
        // The prepayid is built here from the date and random hex. With WeChat Pay, an app payment
        // needs a prepay id issued by WeChat's unified-order API. An id made up this way is not
        // one WeChat knows.
        f.put("prepayid", "wx" + new SimpleDateFormat("ddHHmmss").format(new Date()) + hex(12));
        f.put("noncestr", hex(16));
        f.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        f.put("package", "Sign=WXPay");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        text.append("key=").append(WX_KEY);
        JSONObject r = msg("0", "");
        r.putAll(f);
        r.put("sign", md5(text.toString()).toUpperCase());
        return r;
    }

    private JSONObject alipay(Map<String, String> p) {
        Order o = orders.get(str(p, "orderno"));
        if (o == null || !o.state.equals("222")) {
            return msg("1", o == null ? "订单不存在" : "订单无需支付");
        }
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", o.number);
        biz.put("total_amount", yuan(o));
        biz.put("subject", LEVEL_NAMES[o.level] + "车费");
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> f = new TreeMap<>();
        f.put("app_id", ALI_APPID);
        f.put("biz_content", biz.toJSONString());
        f.put("charset", "utf-8");
        f.put("method", "alipay.trade.app.pay");
        f.put("sign_type", "RSA2");
        f.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        f.put("version", "1.0");
        StringBuilder signed = new StringBuilder(), info = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            info.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        try {
            // The RSA key pair is generated on first use and lives only in this process. Alipay
            // checks an app-pay orderInfo sign against the public key the merchant has registered
            // with it, which this key is not.
            if (aliKey == null) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                aliKey = g.generateKeyPair();
            }
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(aliKey.getPrivate());
            s.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            info.append("sign=").append(URLEncoder.encode(Base64.getEncoder().encodeToString(s.sign()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return msg("0", info.toString());
    }

    // ------------------------------------------------------------------ order data

    private JSONObject data(Order o) {
        JSONObject d = new JSONObject(true);
        d.put("order_number", o.number);
        d.put("order_level", o.level);
        d.put("order_peopleNum", o.people);
        d.put("order_appType", o.appType);
        d.put("order_appTime_str", o.appTimeStr);
        d.put("order_lineId", o.lineId);
        d.put("order_startPlace", o.startPlace);
        d.put("order_endPlace", o.endPlace);
        d.put("order_startLat", fmt(o.startLat));
        d.put("order_startLng", fmt(o.startLng));
        d.put("order_endLat", fmt(o.endLat));
        d.put("order_endLng", fmt(o.endLng));
        Driver dr = o.driver;
        d.put("order_driverName", dr != null ? dr.name : "");
        d.put("order_driverMobile", dr != null ? dr.mobile : "");
        d.put("order_carNumber", dr != null ? dr.carNumber : "");
        d.put("order_driverServicePoint", dr != null ? dr.servicePoint : "");
        d.put("order_carPic", dr != null ? dr.carPic : "");
        // where the driver is now and where it heads, moving at SPEED_KMH since the state began
        double toLat = o.startLat, toLng = o.startLng;
        if (o.state.equals("333")) {
            toLat = o.endLat;
            toLng = o.endLng;
        }
        double lat = toLat, lng = toLng;
        int left = 1;
        if (o.state.equals("555") || o.state.equals("333")) {
            int total = Math.max(1, (int) (km(o.fromLat, o.fromLng, toLat, toLng) * ROAD_FACTOR / SPEED_KMH * 3600));
            double part = Math.min(1.0, (System.currentTimeMillis() - o.since) / 1000.0 / total);
            lat = o.fromLat + (toLat - o.fromLat) * part;
            lng = o.fromLng + (toLng - o.fromLng) * part;
            left = Math.max(1, (int) (total * (1 - part)));
        } else if (o.state.equals("222") || o.state.equals("000")) {
            lat = toLat = o.endLat;
            lng = toLng = o.endLng;
        }
        d.put("order_driverLat", dr != null ? fmt(lat) : "");
        d.put("order_driverLng", dr != null ? fmt(lng) : "");
        d.put("driver_points", points(left, lat, lng, toLat, toLng));
        d.put("order_priceTotal", o.priceFen < 0 ? "" : yuan(o));
        d.put("order_payTime", o.payTime);
        d.put("order_checkTime", CHECK_TIME);
        return d;
    }

    private JSONObject offer(Order o, Offer offer) {
        JSONObject s = new JSONObject(true);
        s.put("orderNumber", offer.number);
        s.put("startPlace", offer.driver.place);
        s.put("endPlace", o.endPlace);
        s.put("startTime", offer.startTime);
        s.put("name", offer.driver.name);
        s.put("mobile", offer.driver.mobile);
        s.put("sex", offer.driver.sex);
        s.put("serivcePoint", offer.driver.servicePoint);
        s.put("img", offer.driver.carPic);
        return s;
    }

    private static JSONObject points(int duration, double fromLat, double fromLng, double toLat, double toLng) {
        JSONObject p = new JSONObject(true);
        p.put("duration", duration);
        p.put("startLat", fmt(fromLat));
        p.put("startLng", fmt(fromLng));
        p.put("endLat", fmt(toLat));
        p.put("endLng", fmt(toLng));
        return p;
    }

    private static String yuan(Order o) {
        return o.priceFen < 0 ? "" : String.format("%d.%02d", o.priceFen / 100, o.priceFen % 100);
    }

    // ------------------------------------------------------------------ driver side

    public synchronized String applyCarpool(String orderNo) {
        Order o = orderIn(orderNo, "666");
        if (o.level != 2 && o.level != 3) {
            throw new IllegalStateException("order " + orderNo + " is not a carpool order (level " + o.level + ")");
        }
        Driver best = null;
        for (Driver d : fleet) {
            boolean offered = false;
            for (Offer offer : o.offers) {
                offered |= offer.driver == d;
            }
            if (d.order == null && !offered && (best == null || km(d.lat, d.lng, o.startLat, o.startLng) < km(best.lat, best.lng, o.startLat, o.startLng))) {
                best = d;
            }
        }
        if (best == null) {
            throw new IllegalStateException("no free driver left to offer on " + orderNo);
        }
        Offer offer = new Offer();
        offer.number = o.number + "-" + (o.offers.size() + 1);
        offer.driver = best;
        offer.startTime = o.appType == 1 ? o.appTimeStr : new SimpleDateFormat("MM月dd日 HH:mm").format(new Date());
        o.offers.add(offer);
        push(o);
        return offer.number;
    }

    public synchronized void accept(String orderNo) {
        Order o = orderIn(orderNo, "666");
        Driver best = null;
        for (Driver d : fleet) {
            if (d.order == null && (best == null || km(d.lat, d.lng, o.startLat, o.startLng) < km(best.lat, best.lng, o.startLat, o.startLng))) {
                best = d;
            }
        }
        if (best == null) {
            throw new IllegalStateException("no free driver for " + orderNo);
        }
        assign(o, best);
    }

    public synchronized void arrive(String orderNo) {
        Order o = orderIn(orderNo, "555");
        o.driver.lat = o.startLat;
        o.driver.lng = o.startLng;
        setState(o, "444");
    }

    public synchronized void start(String orderNo) {
        Order o = orderIn(orderNo, "444");
        o.fromLat = o.startLat;
        o.fromLng = o.startLng;
        setState(o, "333");
    }

    public synchronized void finish(String orderNo) {
        Order o = orderIn(orderNo, "333");
        double road = km(o.startLat, o.startLng, o.endLat, o.endLng) * ROAD_FACTOR;
        o.priceFen = o.lineId.isEmpty() ? price(o.level, o.people, road) : Math.round(o.lineMoney * 100) * o.people;
        o.driver.lat = o.endLat;
        o.driver.lng = o.endLng;
        setState(o, "222");
        o.driver.order = null;
    }

    public synchronized void markPaid(String orderNo) {
        Order o = orderIn(orderNo, "222");
        o.payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        setState(o, "000");
    }

    private Order orderIn(String orderNo, String state) {
        Order o = orders.get(orderNo);
        if (o == null || !o.state.equals(state)) {
            throw new IllegalStateException("order " + orderNo + (o == null ? " does not exist" : " is " + o.state + ", not " + state));
        }
        return o;
    }

    private void assign(Order o, Driver d) {
        o.driver = d;
        d.order = o;
        o.fromLat = d.lat;
        o.fromLng = d.lng;
        o.offers.clear();
        setState(o, "555");
    }

    /** Rider's cancel: a driver on the way stays where it got to and is free again. */
    private void cancel(Order o) {
        if (o.driver != null) {
            JSONObject d = data(o);
            o.driver.lat = Double.parseDouble(d.getString("order_driverLat"));
            o.driver.lng = Double.parseDouble(d.getString("order_driverLng"));
            o.driver.order = null;
        }
        setState(o, "111");
    }

    private void setState(Order o, String state) {
        o.state = state;
        o.since = System.currentTimeMillis();
        push(o);
    }

    private void push(Order o) {
        JSONObject m = new JSONObject(true);
        m.put("orderno", o.number);
        m.put("status", o.state);
        for (Map.Entry<WebSocket, String> e : sockets.entrySet()) {
            if (tokens.get(e.getValue()) == o.account && e.getKey().isOpen()) {
                e.getKey().send(m.toJSONString());
            }
        }
        System.out.println("taxiserver push " + m.toJSONString());
    }

    // ------------------------------------------------------------------ for runs and tests

    public synchronized String lastSmsCode(String mobile) {
        Sms s = sms.get(mobile);
        return s == null ? null : s.code;
    }

    public synchronized String tokenFor(String mobile) {
        return newToken(mobile);
    }

    public synchronized JSONObject order(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) {
            return null;
        }
        JSONObject d = data(o);
        d.put("order_status", o.state);
        return d;
    }

    public synchronized List<JSONObject> suggestions() {
        return new ArrayList<>(suggestions);
    }

    public synchronized List<JSONObject> exceptions() {
        return new ArrayList<>(exceptions);
    }

    public synchronized List<JSONObject> uploads(String mobile) {
        Account a = accounts.get(mobile);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.uploads);
    }

    public synchronized int requests(String endpoint) {
        return requests.getOrDefault(endpoint, 0);
    }

    public synchronized Integer rating(String orderNo) {
        return ratings.get(orderNo);
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject msg(String error, Object msg) {
        JSONObject r = new JSONObject(true);
        r.put("error", error);
        r.put("msg", msg);
        return r;
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static Double coord(Map<String, String> p, String key, double limit) {
        try {
            double v = Double.parseDouble(str(p, key));
            return Math.abs(v) <= limit && !(v == 0.0) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Car level 0..3, "" counts as 0; -1 when invalid. */
    private static int level(String s) {
        return s.isEmpty() ? 0 : s.matches("[0-3]") ? Integer.parseInt(s) : -1;
    }

    /** Seats 1..4 (4 = whole car, no sharing), "" counts as 4; -1 when invalid. */
    private static int people(String s) {
        return s.isEmpty() ? 4 : s.matches("[1-4]") ? Integer.parseInt(s) : -1;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }

    private static String fmt(double v) {
        return String.format("%.6f", v);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
