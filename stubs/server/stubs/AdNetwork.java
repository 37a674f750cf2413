/*
 * Stand-in for the ad network the app's ad library (com.pririria.adlocus) talks to: the ad server
 * at http://ad-network.example/adlocus/ (banner ads and their pages, media ads and impression
 * pings, clicks, push event reports and pushed ads) and the push check at
 * http://api.example/devpush/check. Answers are computed from stubs/data/ads.xml and the request,
 * in the formats AdRequest and PushEngine describe; records are kept for tests.
 */
package stubs;

import stubs.StubServers.Reply;
import stubs.StubServers.Req;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AdNetwork {
    public static final String HOST = "ad-network.example", PUSH_HOST = "api.example",
            BASE = "http://" + HOST + "/adlocus/";
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\":\"([^\"]*)\"");

    private static String key;
    private static final List<Element> ads = new ArrayList<>(), media = new ArrayList<>(), events = new ArrayList<>();
    private static final Map<String, Element> pushAds = new HashMap<>();

    private static boolean down;
    private static final Map<String, Integer> turns = new HashMap<>();        // ad space -> ads served
    private static final Map<String, String> sessions = new HashMap<>();      // sid -> ad id (clicks, push fetches)
    private static final Set<String> reported = new HashSet<>();              // device_id + " " + event_id
    private static final List<Map<String, String>> requests = new ArrayList<>();
    private static final List<String> clicks = new ArrayList<>(), pings = new ArrayList<>(), reports = new ArrayList<>(),
            pushChecks = new ArrayList<>(), fetches = new ArrayList<>();

    private AdNetwork() {}

    static void install() throws Exception {
        Element root = StubServers.dom(Files.readAllBytes(StubServers.file("data/ads.xml").toPath())).getDocumentElement();
        key = root.getAttribute("key");
        for (Object[] kind : new Object[][] {{"ad", ads}, {"media", media}, {"event", events}}) {
            NodeList l = root.getElementsByTagName((String) kind[0]);
            for (int i = 0; i < l.getLength(); i++) ((List<Element>) kind[1]).add((Element) l.item(i));
        }
        NodeList l = root.getElementsByTagName("push");
        for (int i = 0; i < l.getLength(); i++) pushAds.put(((Element) l.item(i)).getAttribute("id"), (Element) l.item(i));
        StubServers.register(HOST, AdNetwork::answer, AdNetwork::clear);
        StubServers.register(PUSH_HOST, AdNetwork::answer, AdNetwork::clear);
    }

    private static void clear() {
        down = false;
        turns.clear(); sessions.clear(); reported.clear(); requests.clear();
        clicks.clear(); pings.clear(); reports.clear(); pushChecks.clear(); fetches.clear();
    }

    // ---- records for tests ----

    /** While down, both hosts answer 503, as a network whose servers cannot be reached. */
    public static void setDown(boolean on) { synchronized (StubServers.LOCK) { down = on; } }
    /** The ad and media requests' parameters, with "request" = "ad" or "media". */
    public static List<Map<String, String>> requests() { synchronized (StubServers.LOCK) { return new ArrayList<>(requests); } }
    /** Ad ids of type 2 clicks whose sid the network gave out with that ad. */
    public static List<String> clicks() { return copy(clicks); }
    /** Media ids of impression pings. */
    public static List<String> pings() { return copy(pings); }
    /** Event ids of push event reports. */
    public static List<String> reports() { return copy(reports); }
    /** Registration ids of push checks. */
    public static List<String> pushChecks() { return copy(pushChecks); }
    /** Ad ids of pushed ads fetched. */
    public static List<String> fetches() { return copy(fetches); }
    /** The page the ad server gives for an ad. */
    public static String pageUrl(String adId) { return BASE + "page?id=" + adId; }

    private static List<String> copy(List<String> l) { synchronized (StubServers.LOCK) { return new ArrayList<>(l); } }

    // ---- requests ----

    private static Reply answer(Req r) {
        if (down) return Reply.html(503, "<html><body>unavailable</body></html>");
        String p = r.path;
        if (r.host.startsWith(PUSH_HOST)) return p.equals("/devpush/check") ? pushCheck(r) : null;
        if (p.equals("/adlocus/page")) return page(r.q("id"));
        if (p.equals("/adlocus/ping")) { pings.add(r.q("media")); return Reply.html(200, "<html></html>"); }
        if (p.equals("/adlocus/report")) return report(r);
        if (!key.equals(r.query.containsKey("key") ? r.q("key") : r.f("key"))) return json(Map.of("err", 1));
        switch (p) {
            case "/adlocus/ad": return ad(r);
            case "/adlocus/media": return media(r);
            case "/adlocus/click":
                if (r.f("ad_id") != null && r.f("ad_id").equals(sessions.get(r.f("sid")))) clicks.add(r.f("ad_id"));
                return json(Map.of("err", 0));
            case "/adlocus/push/ad": return pushAd(r);
            default: return null;
        }
    }

    /** The ads of the request's size and ad space, in turn. */
    private static Reply ad(Req r) {
        Map<String, String> q = new LinkedHashMap<>(r.query);
        q.put("request", "ad");
        requests.add(q);
        List<Element> fit = new ArrayList<>();
        for (Element a : ads)
            if (words(a, "sizes").contains(r.q("size")) && (!a.hasAttribute("tags") || words(a, "tags").contains(r.q("tags")))) fit.add(a);
        if (fit.isEmpty()) return json(Map.of("err", 2));
        int turn = turns.merge(r.q("tags"), 1, Integer::sum);
        Element a = fit.get((turn - 1) % fit.size());
        String[] size = r.q("size").split("_");
        Map<String, Object> ad = fields(a, "id", "type", "title", "caption", "link");
        ad.put("err", 0);
        ad.put("url", pageUrl(a.getAttribute("id")));
        ad.put("width", Integer.valueOf(size[0]));
        ad.put("height", Integer.valueOf(size[1]));
        if ("2".equals(a.getAttribute("type"))) {
            // a type 2 click comes back with title as ad_id and text as sid
            String sid = StubServers.token(8);
            sessions.put(sid, a.getAttribute("id"));
            ad.put("title", a.getAttribute("id"));
            ad.put("text", sid);
        }
        return json(ad);
    }

    private static Reply page(String id) {
        for (Element a : ads)
            if (a.getAttribute("id").equals(id))
                return Reply.html(200, "<html><body><a href=\"" + StubServers.esc(a.getAttribute("link")) + "\">"
                        + StubServers.esc(a.getAttribute("caption")) + "</a></body></html>");
        return Reply.notFound();
    }

    private static Reply media(Req r) {
        Map<String, String> q = new LinkedHashMap<>(r.query);
        q.put("request", "media");
        requests.add(q);
        for (Element m : media) {
            if (m.hasAttribute("tags") && !words(m, "tags").contains(r.q("tags"))) continue;
            String id = m.getAttribute("id");
            return json(Map.of("err", 0, "media", BASE + "media/" + id + ".mp4", "ping", BASE + "ping?media=" + id,
                    "sec", Integer.valueOf(m.getAttribute("sec"))));
        }
        return json(Map.of("err", 2));
    }

    /** The device's events not yet reported, with their window from now. */
    private static Reply pushCheck(Req r) {
        if (!key.equals(r.f("key")) || r.f("registration_id") == null) return json(Map.of("err", 1));
        pushChecks.add(r.f("registration_id"));
        long now = System.currentTimeMillis() / 1000;
        List<Object> list = new ArrayList<>();
        for (Element e : events) {
            if (reported.contains(r.f("device_id") + " " + e.getAttribute("id"))) continue;
            List<Long> lids = new ArrayList<>();
            for (String cell : words(e, "cells")) {
                String[] lc = cell.split(":");
                lids.add(cell.equals("*") ? -1L : Long.parseLong(lc[0]) * 65536 + Long.parseLong(lc[1]));
            }
            String sid = StubServers.token(8);
            sessions.put(sid, e.getAttribute("push"));
            list.add(Map.of("event_id", e.getAttribute("id"), "begin_ts", now + Long.parseLong(e.getAttribute("begin")),
                    "end_ts", now + Long.parseLong(e.getAttribute("end")), "lids", lids, "macs", words(e, "macs"),
                    "ad_id", e.getAttribute("push"), "session_id", sid));
        }
        return json(Map.of("err", 0, "events", list));
    }

    private static Reply report(Req r) {
        Matcher m = EVENT_ID.matcher(String.valueOf(r.f("event")));
        if (!key.equals(r.f("key")) || !m.find()) return json(Map.of("err", 1));
        reports.add(m.group(1));
        reported.add(r.f("device_id") + " " + m.group(1));
        return json(Map.of("err", 0));
    }

    private static Reply pushAd(Req r) {
        Element a = pushAds.get(r.f("ad_id"));
        if (a == null || !a.getAttribute("id").equals(sessions.get(r.f("sid")))) return json(Map.of("err", 2));
        fetches.add(r.f("ad_id"));
        Map<String, Object> ad = fields(a, "type", "caption", "link");
        ad.put("id", Integer.valueOf(a.getAttribute("kind")));
        ad.put("width", Integer.valueOf(a.getAttribute("icon")));
        ad.put("height", Integer.valueOf(a.getAttribute("click")));
        return json(ad);
    }

    // ---- helpers ----

    private static List<String> words(Element e, String attr) {
        String v = e.getAttribute(attr).trim();
        return v.isEmpty() ? List.of() : Arrays.asList(v.split("\\s+"));
    }

    /** The element's attributes present among names; id and type as numbers. */
    private static Map<String, Object> fields(Element e, String... names) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String n : names)
            if (e.hasAttribute(n)) m.put(n, n.equals("id") || n.equals("type") ? Integer.valueOf(e.getAttribute(n)) : e.getAttribute(n));
        return m;
    }

    private static Reply json(Object v) {
        return Reply.of(200, "application/json; charset=UTF-8", js(v).getBytes(StandardCharsets.UTF_8));
    }

    private static String js(Object v) {
        if (v instanceof Number) return v.toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) sb.append(sb.length() == 0 ? "{" : ",").append(js(e.getKey())).append(':').append(js(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) sb.append(sb.length() == 0 ? "[" : ",").append(js(o));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        return "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
