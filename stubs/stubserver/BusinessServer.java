// Stands in for the operator's business server: the endpoints the app calls (card and number
// lookup, packages, orders, uploads, traces, signs, face ids, marketing plans), answered from the
// data in catalogue.json and from what earlier requests stored. Listens on 127.0.0.1 only.
// Run: java -cp <classes> stubserver.BusinessServer [port] [catalogue]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class BusinessServer {
    private static final String OK = "000000";
    private static final String REFUSED = "999999";
    private static final String HAS_ORDER = "100007";
    private static final List<String> FLAGS = Arrays.asList("1", "2", "3", "4", "5", "agreementsign");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An order: the parameters it was saved with and the record a lookup answers with (100007). */
    public static final class Order {
        public final Map<String, String> params;
        public final Map<String, String> data;
        public volatile boolean released;

        Order(Map<String, String> params, Map<String, String> data) {
            this.params = params;
            this.data = data;
        }
    }

    /** An uploaded image or video. */
    public static final class StoredFile {
        public final byte[] bytes;
        public final String idCardFlag;
        public final String idCard;
        public final String phoneNum;

        StoredFile(byte[] bytes, String idCardFlag, String idCard, String phoneNum) {
            this.bytes = bytes;
            this.idCardFlag = idCardFlag;
            this.idCard = idCard;
            this.phoneNum = phoneNum;
        }
    }

    private final HttpServer http;
    private final Map<String, Object> catalogue;
    private final String secret = randomHex(20);
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());
    private final List<Map<String, String>> traces = new ArrayList<Map<String, String>>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private final List<Map<String, String>> accountLines = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> planOrders = new ArrayList<Map<String, String>>();
    private final Set<String> tokens = new LinkedHashSet<String>();
    private final Map<String, String> signs = new LinkedHashMap<String, String>();
    private final Map<String, String> faceIds = new LinkedHashMap<String, String>();

    private BusinessServer(HttpServer http, Map<String, Object> catalogue) {
        this.http = http;
        this.catalogue = catalogue;
        for (Object o : list(catalogue.get("orders"))) {
            Map<String, String> data = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Object> e : map(o).entrySet()) {
                data.put(e.getKey(), (String) e.getValue());
            }
            orders.put(data.get("orderId"), new Order(data, data));
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the data of the catalogue file. */
    public static BusinessServer start(int port, File catalogue) throws IOException {
        Map<String, Object> data = map(Json.parse(new String(readAll(new FileInputStream(catalogue)),
                StandardCharsets.UTF_8)));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final BusinessServer server = new BusinessServer(http, data);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Traces in arrival order: phone_owner, op_action_info, remark, each URL-decoded. */
    public synchronized List<Map<String, String>> traces() {
        return new ArrayList<Map<String, String>>(traces);
    }

    /** Orders by order id, the catalogue's first. */
    public synchronized Map<String, Order> orders() {
        return new LinkedHashMap<String, Order>(orders);
    }

    /** Uploaded files by the fileUrl they were answered with. */
    public synchronized Map<String, StoredFile> files() {
        return new LinkedHashMap<String, StoredFile>(files);
    }

    /** Account lines (saveDchnAccdetail parameters) in arrival order. */
    public synchronized List<Map<String, String>> accountLines() {
        return new ArrayList<Map<String, String>>(accountLines);
    }

    /** Accepted optional-package orders (optProdOrder parameters) in arrival order. */
    public synchronized List<Map<String, String>> planOrders() {
        return new ArrayList<Map<String, String>>(planOrders);
    }

    public synchronized Set<String> tokens() {
        return new LinkedHashSet<String>(tokens);
    }

    /** Issued signs, each with the userId it was issued for. */
    public synchronized Map<String, String> signs() {
        return new LinkedHashMap<String, String>(signs);
    }

    /** Issued face ids, each with the orderNo it was issued for. */
    public synchronized Map<String, String> faceIds() {
        return new LinkedHashMap<String, String>(faceIds);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/stubserver/catalogue.json");
        BusinessServer server = start(port, catalogue);
        System.out.println("listening on http://127.0.0.1:" + server.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw text keeps a path such as "//app/..." whole (a parsed URI would read "app" as
            // a host).
            String path = ex.getRequestURI().toString();
            int q = path.indexOf('?');
            String query = q < 0 ? "" : path.substring(q + 1);
            path = (q < 0 ? path : path.substring(0, q)).replaceAll("/+", "/");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("files/")) {
                StoredFile f;
                synchronized (this) {
                    f = files.get(baseUrl() + path);
                }
                if (f == null) {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".png") ? "image/png" : "image/jpeg",
                            f.bytes);
                }
                return;
            }
            Object reply;
            try {
                synchronized (this) {
                    if (path.equals("api/server/getfaceid")) {
                        reply = faceId(map(Json.parse(body)));
                    } else {
                        Map<String, String> p = new LinkedHashMap<String, String>();
                        form(query, p);
                        form(body, p);
                        reply = business(path, p);
                    }
                }
            } catch (RuntimeException e) {
                reply = path.equals("api/server/getfaceid") ? obj("code", "1", "msg", e.toString())
                        : reply(REFUSED, e.toString(), null);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private Object business(String path, Map<String, String> p) {
        switch (path) {
            case "app/business/s9p9a_saveAppOpTrace.jspa":
                return trace(p);
            case "app/business/s9p9a_checkAndQueryInfo.jspa":
                return lookup(card("simNo", p.get("simNo")), "ICCID " + p.get("simNo"));
            case "app/business/s9p9a_qryPreCardInfoByPhoneNoNew.jspa":
                return lookup(card("phoneNo", p.get("phoneNo")), "号码 " + p.get("phoneNo"));
            case "app/business/s9p9a_qryOffersByMainOffer.jspa":
                return offersOf(p);
            case "business/s9p30_ajax_packMutRelQry.jspa":
                return relations(p.get("offeringId"));
            case "business/s9p30_ajax_queryFuncProduct.jspa":
                List<Object> funcs = new ArrayList<Object>();
                for (Object id : list(map(map(catalogue.get("offers")).get(p.get("offeringId"))).get("funcProducts"))) {
                    funcs.add(obj("funcPordId", id));
                }
                return funcs;
            case "app/business/s9p32_check40Rules.jspa":
                return checkRules(p);
            case "app/business/s9p9a_saveUnRealNameOrder.jspa":
                return saveOrder(p);
            case "app/business/s9p9a_orderRelease.jspa":
                Order order = orders.get(p.get("orderId"));
                if (order == null || order.released) {
                    return reply(REFUSED, "订单不存在或已释放：" + p.get("orderId"), null);
                }
                order.released = true;
                return reply(OK, "订单已释放", null);
            case "app/business/s9p35_saveImageFromReader.jspa":
                return saveFile(p);
            case "app/business/s9p9a_getTencentSign.jspa":
                return sign(p);
            case "user/token.jspa":
                String token = randomHex(16);
                tokens.add(token);
                return obj("retCode", OK, "msg", "成功", "tokenMsg", token);
            case "business/optionalPackage/s9p96_queryMarketInfo.jspa":
                return marketInfo(p);
            case "app/channelAccount/saveDchnAccdetail.jspa":
                accountLines.add(p);
                return reply(OK, "记账成功", null);
            case "business/optionalPackage/s9p96_optProdOrder.jspa":
                return planOrder(p);
            default:
                return null;
        }
    }

    private Object trace(Map<String, String> p) {
        Map<String, String> t = new LinkedHashMap<String, String>();
        for (String key : new String[] {"phone_owner", "op_action_info", "remark"}) {
            t.put(key, decode(p.get(key)));
        }
        traces.add(t);
        return reply(OK, "记录成功", null);
    }

    /** A and B: the card's offers, or its open order (100007). */
    private Object lookup(Map<String, Object> card, String what) {
        if (card == null) {
            return reply(REFUSED, "未查询到" + what + "的预制卡信息", null);
        }
        Order open = openOrder(card);
        if (open != null) {
            return reply(HAS_ORDER, "该卡已有在途订单", open.data);
        }
        List<Object> outs = new ArrayList<Object>();
        for (Object id : list(card.get("offers"))) {
            outs.add(obj("offerID", id, "offerName", offer((String) id).get("offerName")));
        }
        Map<String, Object> first = map(outs.get(0));
        return reply(OK, "查询成功", obj("mainOfferQryOuts", outs, "phoneNo", card.get("phoneNo"),
                "offerDesc", first.get("offerName"), "offeringId", first.get("offerID"),
                "uimNum", card.get("simNo"), "phoneType", card.get("phoneType"), "packageFee", card.get("packageFee"),
                "optionItemList", card.get("optionItemList"), "prefee", card.get("prefee"),
                "preSpromids", card.get("preSpromids")));
    }

    /** C: the sub-offers of a main offer for a number. */
    private Object offersOf(Map<String, String> p) {
        Map<String, Object> card = card("phoneNo", p.get("phoneNo"));
        if (card == null) {
            return reply(REFUSED, "未查询到号码 " + p.get("phoneNo"), null);
        }
        Order open = openOrder(card);
        if (open != null) {
            return reply(HAS_ORDER, "该号码已有在途订单", open.data);
        }
        String offeringId = p.get("offeringId");
        if (!list(card.get("offers")).contains(offeringId)) {
            return reply(REFUSED, "该号码不能办理主套餐 " + offeringId, null);
        }
        Map<String, Object> offer = offer(offeringId);
        return reply(OK, "查询成功", obj("dinnerServiceGroupOuts2", offer.get("dinnerServiceGroupOuts2"),
                "dinnerServiceOuts2", offer.get("dinnerServiceOuts2"), "ismpQryOutList", offer.get("ismpQryOutList"),
                "tranOpAccept", String.valueOf(seq.incrementAndGet()), "dsqIn", obj("phoneNo", card.get("phoneNo"))));
    }

    /** D: offers excluded by the given one (each followed by ';') and offers that come with it. */
    private Object relations(String id) {
        StringBuilder mutex = new StringBuilder();
        for (Object group : list(catalogue.get("mutex"))) {
            if (list(group).contains(id)) {
                for (Object other : list(group)) {
                    if (!other.equals(id)) {
                        mutex.append(other).append(';');
                    }
                }
            }
        }
        StringBuilder ids = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (Object o : list(map(catalogue.get("belong")).get(id))) {
            ids.append(ids.length() == 0 ? "" : ";").append(map(o).get("id"));
            names.append(names.length() == 0 ? "" : "|").append(map(o).get("name"));
        }
        return obj("mutexOfferAId", mutex.toString(), "belongOfferAId", ids.toString(),
                "belongOfferAName", names.toString());
    }

    /** F: refuses a selection holding two offers of one mutex group. */
    private Object checkRules(Map<String, String> p) {
        List<String> chosen = Arrays.asList(nz(p.get("prodOfferIdStr")).split(","));
        for (Object group : list(catalogue.get("mutex"))) {
            List<Object> hit = new ArrayList<Object>(list(group));
            hit.retainAll(chosen);
            if (hit.size() > 1) {
                return reply(REFUSED, "销售品 " + hit.get(0) + " 与 " + hit.get(1) + " 互斥，不能同时办理", null);
            }
        }
        return reply(OK, "校验通过", null);
    }

    /** G: a new order for a known number without an open one. */
    private Object saveOrder(Map<String, String> p) {
        Map<String, Object> card = card("phoneNo", p.get("phoneNo"));
        if (card == null) {
            return reply(REFUSED, "未查询到号码 " + p.get("phoneNo"), null);
        }
        if (openOrder(card) != null) {
            return reply(REFUSED, "该号码已有在途订单", null);
        }
        String orderId = String.valueOf(seq.incrementAndGet());
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("prodOfferId", nz(p.get("offeringId")));
        data.put("loginNo", (String) catalogue.get("loginNo"));
        data.put("phoneNo", (String) card.get("phoneNo"));
        data.put("groupId", (String) catalogue.get("groupId"));
        data.put("orderId", orderId);
        data.put("lanId", (String) catalogue.get("lanId"));
        data.put("tranOpAccept", nz(p.get("tranOpAccept")));
        data.put("prodOfferName", nz(p.get("offerDesc")));
        data.put("dinnerPageShow2", nz(decode(p.get("dinnerPageShow2"))));
        data.put("prefee", nz(p.get("prefee")));
        data.put("simNo", (String) card.get("simNo"));
        orders.put(orderId, new Order(p, data));
        return reply(OK, "订单已生成", obj("orderId", orderId));
    }

    /** U: keeps the decoded bytes and answers the URL that serves them back. */
    private Object saveFile(Map<String, String> p) {
        String flag = p.get("idCardFlag");
        if (!FLAGS.contains(flag)) {
            return reply(REFUSED, "未知的 idCardFlag：" + flag, null);
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(nz(p.get("imageStr")));
        } catch (IllegalArgumentException e) {
            return reply(REFUSED, "imageStr 不是 Base64：" + e.getMessage(), null);
        }
        if (bytes.length == 0) {
            return reply(REFUSED, "imageStr 为空", null);
        }
        String ext = flag.equals("5") ? ".mp4" : flag.equals("4") || flag.equals("agreementsign") ? ".png" : ".jpg";
        String url = baseUrl() + "files/" + seq.incrementAndGet() + ext;
        files.put(url, new StoredFile(bytes, flag, p.get("idCard"), p.get("phoneNum")));
        return reply(OK, "保存成功", obj("fileUrl", url));
    }

    /** S: SHA-1 of userId, appVer, nonceStr and the server secret, as 40 lowercase hex digits. */
    private Object sign(Map<String, String> p) {
        String userId = p.get("userId");
        String appVer = p.get("appVer");
        String nonce = p.get("nonceStr");
        if (nz(userId).isEmpty() || nz(appVer).isEmpty() || nz(nonce).isEmpty()) {
            return reply(REFUSED, "userId、appVer、nonceStr 不能为空", null);
        }
        String sign = sha1Hex(userId + appVer + nonce + secret);
        signs.put(sign, userId);
        return obj("retCode", OK, "msg", "成功", "sign", sign);
    }

    /** getfaceid: a face id for a sign this server issued to the same userId. */
    private Object faceId(Map<String, Object> p) {
        String sign = (String) p.get("sign");
        if (sign == null || !signs.containsKey(sign) || !signs.get(sign).equals(p.get("userId"))) {
            return obj("code", "1", "msg", "签名无效");
        }
        String faceId = randomHex(16);
        faceIds.put(faceId, (String) p.get("orderNo"));
        return obj("code", "0", "msg", "请求成功", "result", obj("faceId", faceId));
    }

    /** M: the marketing plan of a phone number and ID number. */
    private Object marketInfo(Map<String, String> p) {
        if (!tokens.contains(p.get("tokenMsg"))) {
            return reply(REFUSED, "token 无效，请重新进入", null);
        }
        for (Object o : list(catalogue.get("plans"))) {
            Map<String, Object> plan = map(o);
            if (plan.get("phoneNo").equals(p.get("phoneNo"))
                    && ((String) plan.get("idNo")).equalsIgnoreCase(nz(p.get("queryValue")))) {
                return reply(OK, "查询成功", plan.get("data"));
            }
        }
        return reply(REFUSED, "未查询到该客户的营销计划", null);
    }

    /** O: orders an optional package of the customer's plan. */
    private Object planOrder(Map<String, String> p) {
        if (!tokens.contains(p.get("tokenMsg"))) {
            return reply(REFUSED, "token 无效，请重新进入", null);
        }
        String offerId = nz(p.get("offerIds")).split("\\|")[0];
        for (Object o : list(catalogue.get("plans"))) {
            Map<String, Object> data = map(map(o).get("data"));
            if (!data.get("cust_id").equals(p.get("custId"))) {
                continue;
            }
            if (!map(data.get("orderedMainPack")).get("prod_offer_id").equals(p.get("mainOfferingId"))) {
                return reply(REFUSED, "主套餐不符", null);
            }
            for (Object g : list(data.get("optOfferList"))) {
                for (Object offer : list(map(g).get("offerList"))) {
                    if (offerId.equals(map(offer).get("prod_offer_id"))) {
                        planOrders.add(p);
                        return reply(OK, "订购成功", null);
                    }
                }
            }
            return reply(REFUSED, "可选包 " + offerId + " 不在营销计划内", null);
        }
        return reply(REFUSED, "客户不存在：" + p.get("custId"), null);
    }

    private Map<String, Object> card(String key, String value) {
        for (Object o : list(catalogue.get("cards"))) {
            if (map(o).get(key).equals(value)) {
                return map(o);
            }
        }
        return null;
    }

    private Map<String, Object> offer(String id) {
        return map(map(catalogue.get("offers")).get(id));
    }

    private Order openOrder(Map<String, Object> card) {
        for (Order o : orders.values()) {
            if (!o.released && (card.get("simNo").equals(o.data.get("simNo"))
                    || card.get("phoneNo").equals(o.data.get("phoneNo")))) {
                return o;
            }
        }
        return null;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private static Map<String, Object> reply(String retCode, String msg, Object data) {
        Map<String, Object> m = obj("retCode", retCode, "msg", msg);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            m.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? Collections.<String, Object>emptyMap() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? Collections.emptyList() : (List<Object>) o;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the pairs of an application/x-www-form-urlencoded text. */
    private static void form(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int e = pair.indexOf('=');
                into.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String sha1Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
