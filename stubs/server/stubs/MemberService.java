/*
 * Stand-in for the operator's member service: device sign-in (https member.telecom.example
 * /HiReg/DeviceVerify), the operator-id sign-in and device-member pages (/HiReg/checkcookieservlet),
 * and the API hosts api.service.example / api2.service.example (/fttx_service/ApiTrans.do,
 * ApiMemberLogin.do, ApiDeviceMember.do): MV channels and lists, video URLs, member selection,
 * logout, user logs and ring-back logs. Checks the checksums and mixcodes the app computes.
 */
package stubs;

import stubs.Catalogue.Account;
import stubs.Catalogue.Channel;
import stubs.Catalogue.Video;
import stubs.StubServers.Reply;
import stubs.StubServers.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import static stubs.StubServers.esc;
import static stubs.StubServers.md5;
import static stubs.StubServers.tag;
import static stubs.StubServers.text;

public final class MemberService {
    public static final String MEMBER_HOST = "member.telecom.example", SECRET_KEY = "YOUR_SECRET_KEY", SALT = "<MIXCODE_SALT>";

    /** A signed-in device: its line (null for the operator-id account) and client rand. */
    private static final class Session {
        final Account account; final String rand;
        Session(Account account, String rand) { this.account = account; this.rand = rand; }
    }

    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String> otpw = new HashMap<>();   // one-time token -> client rand
    private static final List<String> userLogs = new ArrayList<>(), channelsPlayed = new ArrayList<>(),
            videosPlayed = new ArrayList<>(), ringNumbers = new ArrayList<>(), logouts = new ArrayList<>();

    private MemberService() {}

    static void install() {
        for (String h : new String[] {MEMBER_HOST, "api.service.example", "api2.service.example"})
            StubServers.register(h, MemberService::answer, MemberService::clear);
    }

    private static void clear() {
        sessions.clear(); otpw.clear(); userLogs.clear(); channelsPlayed.clear(); videosPlayed.clear(); ringNumbers.clear(); logouts.clear();
    }

    // ---- records for tests ----

    /** Decoded FTTXS_CROSS_USER_LOG bodies, in order. */
    public static List<String> userLogs() { return copy(userLogs); }
    /** Channel ids from the user logs' CHANNEL_PLAYED records ("id:seconds" gives id). */
    public static List<String> channelsPlayed() { return copy(channelsPlayed); }
    public static List<String> videosPlayed() { return copy(videosPlayed); }
    /** RINGNO of each FTTXS_RING_LOG. */
    public static List<String> ringNumbers() { return copy(ringNumbers); }
    /** Session ids signed out with FTTXS_MEMBER_LOGOUT. */
    public static List<String> logouts() { return copy(logouts); }
    /** The member SN selected for a device id (IMEI or "Android_Emulator"), or null. */
    public static String selectedMember(String device) {
        synchronized (StubServers.LOCK) { Account a = Catalogue.accountByRand(Catalogue.clientRand(device)); return a == null ? null : a.selectedSn; }
    }
    /** The members ({sn, uid}) of a device's line, or null for an unknown device. */
    public static List<String[]> members(String device) {
        synchronized (StubServers.LOCK) { Account a = Catalogue.accountByRand(Catalogue.clientRand(device)); return a == null ? null : new ArrayList<>(a.members); }
    }

    private static List<String> copy(List<String> l) { synchronized (StubServers.LOCK) { return new ArrayList<>(l); } }

    static String sessionMix(String sid) { return md5(sid + SECRET_KEY).toUpperCase(); }
    static String salted(String s) { return md5(s + SALT).toUpperCase(); }

    // ---- requests ----

    private static Reply answer(Req r) throws Exception {
        String host = r.host.replaceFirst(":\\d+$", "").toLowerCase(), p = r.path;
        if (host.equals(MEMBER_HOST)) {
            if (p.equals("/HiReg/DeviceVerify")) return deviceVerify(r);
            if (p.equals("/HiReg/checkcookieservlet")) return "hami".equals(r.q("formtype")) ? idLogin(r) : deviceMember(r);
            return null;
        }
        switch (p) {
            case "/fttx_service/ApiTrans.do": return api(r);
            case "/fttx_service/ApiMemberLogin.do": return memberLogin(r);
            case "/fttx_service/ApiDeviceMember.do":
                return Reply.html(200, "<html><head><title>Members</title></head><body>Result: " + esc(r.q("result")) + "</body></html>");
            default: return null;
        }
    }

    /** others = clientRand,android,imeiMixcode with imeiMixcode = MD5(rand + key), upper case. */
    private static boolean mixOk(String rand, String mix) { return sessionMix(rand).equals(mix); }

    private static String response(String root, String code, String desc, String extra) {
        return "<" + root + "><Response>" + tag("STATUS", "E000".equals(code) ? 0 : 1) + tag("RTNCODE", code)
                + tag("RTNDESC", desc) + extra + "</Response></" + root + ">";
    }

    /** DeviceVerify: chsm = MD5(siteid + curl + status + others + "chtdevice"). */
    private static Reply deviceVerify(Req r) {
        String others = r.q("others");
        String[] o = others == null ? new String[0] : others.split(",", -1);
        String root = "FTTXS_MEMBER_VERIFY";
        if (o.length != 3 || !mixOk(o[0], o[2]) || !md5(r.q("siteid") + r.q("curl") + r.q("status") + others + "chtdevice").equals(r.q("chsm")))
            return Reply.xml(response(root, "E101", "checksum error", ""));
        Account a = Catalogue.accountByRand(o[0]);
        if (a == null) return Reply.xml(response(root, "-95", "not a member of the operator's network", ""));
        String sid = StubServers.token(16).toUpperCase();
        sessions.put(sid, new Session(a, o[0]));
        StringBuilder sb = new StringBuilder(a.hn != null ? tag("CLIENTHN", a.hn) : tag("CLIENTSIM", a.sim));
        sb.append(tag(a.hn != null ? "HNMAX" : "SIMMAX", a.hnmax)).append(tag("HINETSTATUS", "F")).append(tag("SESSIONID", sid))
          .append(tag("SESSIONVAIL", 1800)).append(tag("MIXCODE", a.mixcode));
        String[] sel = a.selectedSn == null ? null : a.member(a.selectedSn);
        if (sel != null) sb.append(tag("SMEMBERSN", sel[0])).append(tag("SMEMBERUID", sel[1]));
        for (String[] m : a.members) sb.append("<MEMBER>").append(tag("MEMBERSN", m[0])).append(tag("MEMBERUID", m[1])).append("</MEMBER>");
        return Reply.xml(response(root, "E000", "OK", sb.toString()));
    }

    private static boolean pageChecksumOk(Req r) {
        return md5(r.q("version") + r.q("curl") + r.q("siteid") + r.q("channelurl") + r.q("others")).equals(r.q("checksum"));
    }

    /** Operator-id sign-in page: signs in the catalogue's operator account, redirects to curl?otpw=token. */
    private static Reply idLogin(Req r) {
        String[] o = r.q("others") == null ? new String[0] : r.q("others").split(",", -1);
        if (o.length != 3 || !mixOk(o[0], o[2]) || !pageChecksumOk(r) || r.q("curl") == null)
            return Reply.html(403, "<html><body>Sign-in refused: bad request</body></html>");
        String token = StubServers.token(16);
        otpw.put(token, o[0]);
        return Reply.redirect(r.q("curl") + (r.q("curl").contains("?") ? "&" : "?") + "otpw=" + token);
    }

    /** ApiMemberLogin.do?otpw=..: HTML whose body is Base64 of the operator account's member XML. */
    private static Reply memberLogin(Req r) {
        String rand = otpw.remove(r.q("otpw")), xml;
        if (rand == null) xml = response("FTTXS_MEMBER_LOGIN", "E401", "sign-in expired", "");
        else {
            String sid = StubServers.token(16).toUpperCase();
            sessions.put(sid, new Session(null, rand));
            xml = response("FTTXS_MEMBER_LOGIN", "E000", "OK", tag("SMEMBERUID", Catalogue.operator.uid)
                    + tag("MIXCODE", Catalogue.operator.mixcode) + tag("MIXCODE1", Catalogue.operator.mixcode1) + tag("SESSIONID", sid));
        }
        return Reply.html(200, "<html><head></head><body>" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "</body></html>");
    }

    /** Device-member page: others = rand,hn,sim,ACTION,firstMemberSn,imeiMixcode; redirects with the result. */
    private static Reply deviceMember(Req r) {
        String[] o = r.q("others") == null ? new String[0] : r.q("others").split(",", -1);
        String action = o.length == 6 ? o[3] : "LOGIN";
        String kind = action.equals("ADD") ? "memberadd" : action.equals("DEL") ? "memberdel" : "memberlogin";
        Account a = o.length == 6 && mixOk(o[0], o[5]) && pageChecksumOk(r) ? Catalogue.accountByRand(o[0]) : null;
        boolean ok = false;
        if (a != null && action.equals("DEL")) {
            if (ok = !a.members.isEmpty()) {
                String[] gone = a.members.remove(a.members.size() - 1);
                if (gone[0].equals(a.selectedSn)) a.selectedSn = null;
            }
        } else if (a != null && (action.equals("ADD") || action.equals("LOGIN"))) {
            if (ok = a.members.size() < a.hnmax) {
                int sn = (Catalogue.accounts.indexOf(a) + 1) * 100 + 1;
                for (String[] m : a.members) sn = Math.max(sn, Integer.parseInt(m[0]) + 1);
                a.members.add(new String[] {String.valueOf(sn), "guest" + sn});
            }
        }
        String fin = r.q("finish_channelurl") != null ? r.q("finish_channelurl") : r.q("channelurl");
        if (fin == null) return Reply.html(200, "<html><body>" + kind + (ok ? "_ok" : "_fail") + "</body></html>");
        return Reply.redirect(fin + (fin.contains("?") ? "&" : "?") + "result=" + kind + (ok ? "_ok" : "_fail"));
    }

    /** ApiTrans.do?cmd=..: the body is Base64 of the request XML. */
    private static Reply api(Req r) throws Exception {
        String cmd = String.valueOf(r.q("cmd"));
        Document d;
        try { d = StubServers.domBase64(r.body); } catch (Exception e) { return Reply.xml(response(cmd, "E100", "bad request", "")); }
        String sid = text(d, "SESSIONID"), mix = text(d, "MIXCODE"), rand = text(d, "CLIENTRAND");
        Session s = sessions.get(sid);
        if (s == null) return Reply.xml(response(cmd, "E102", "unknown session", ""));
        String bad = response(cmd, "E103", "mixcode mismatch", "");
        switch (cmd) {
            case "FTTXS_CROSS_MEDIA_CONTENT": {
                if (!sessionMix(sid).equals(mix)) return Reply.xml(bad);
                StringBuilder sb = new StringBuilder();
                for (Channel c : Catalogue.mvChannels) sb.append("<ITEM NAME=\"").append(esc(c.name)).append("\" ID=\"").append(esc(c.id)).append("\"/>");
                return Reply.xml(response(cmd, "E000", "OK", sb.toString()));
            }
            case "FTTXS_CROSS_MEDIA_LIST": {
                String item = text(d, "ITEMID");
                if (!salted(sid + item).equals(mix)) return Reply.xml(bad);
                Channel c = Catalogue.channel(Catalogue.mvChannels, item);
                if (c == null) return Reply.xml(response(cmd, "E301", "unknown channel", ""));
                StringBuilder sb = new StringBuilder();
                for (String id : c.items) {
                    Video v = Catalogue.videos.get(id);
                    sb.append("<MEDIA ID=\"").append(esc(v.id)).append("\">").append(tag("TITLE", v.title)).append(tag("MRUL", v.url))
                      .append(tag("mv_pic", v.cover)).append(tag("artist_name", v.artist)).append("</MEDIA>");
                }
                return Reply.xml(response(cmd, "E000", "OK", sb.toString()));
            }
            case "FTTXS_DOWNLOAD_DELIVER": {
                if (!sessionMix(sid).equals(mix)) return Reply.xml(bad);
                Video v = Catalogue.videos.get(text(d, "MEDIAID"));
                if (v == null) return Reply.xml(response(cmd, "E302", "unknown media", ""));
                return Reply.xml(response(cmd, "E000", "OK", tag("DOWNLOADURL", v.url)));
            }
            case "FTTXS_SELECT_MEMBER": {
                if (!"FTTXS_SELECT_MEMBER_LOGIN".equals(d.getDocumentElement().getNodeName())) return Reply.xml(response(cmd, "E100", "bad request", ""));
                if (!s.rand.equals(rand) || !salted(rand + sid).equals(mix)) return Reply.xml(bad);
                String sn = text(d, "MEMBERSN");
                if (s.account == null) return Reply.xml(response(cmd, "E202", "no members for this sign-in", ""));
                if (sn == null || sn.isEmpty()) s.account.selectedSn = null;
                else if (s.account.member(sn) == null) return Reply.xml(response(cmd, "E201", "member " + sn + " not found on this line", ""));
                else s.account.selectedSn = sn;
                return Reply.xml(response(cmd, "E000", "OK", ""));
            }
            case "FTTXS_MEMBER_LOGOUT": {
                if (!sessionMix(sid).equals(mix)) return Reply.xml(bad);
                sessions.remove(sid);
                logouts.add(sid);
                return Reply.xml(response(cmd, "E000", "OK", ""));
            }
            case "FTTXS_CROSS_USER_LOG": {
                if (!sid.equals(r.q("sessionid")) || !s.rand.equals(rand) || !s.rand.equals(r.q("clientRand"))
                        || !sessionMix(sid).equals(r.q("mixcode")) || !salted(sid + rand).equals(mix)) return Reply.xml(bad);
                userLogs.add(new String(Base64.getMimeDecoder().decode(new String(r.body, StandardCharsets.ISO_8859_1).trim()), StandardCharsets.UTF_8));
                for (String[] part : new String[][] {{"CHANNEL_PLAYED", "c"}, {"VIDOE_PLAYED", "v"}}) {
                    NodeList l = d.getElementsByTagName(part[0]);
                    if (l.getLength() == 0) continue;
                    NodeList recs = ((org.w3c.dom.Element) l.item(0)).getElementsByTagName("RECORD");
                    for (int i = 0; i < recs.getLength(); i++) {
                        String t = recs.item(i).getTextContent().trim();
                        if (part[1].equals("c")) channelsPlayed.add(t.contains(":") ? t.substring(0, t.indexOf(':')) : t);
                        else videosPlayed.add(t);
                    }
                }
                return Reply.xml(response(cmd, "E000", "OK", ""));
            }
            case "FTTXS_RING_LOG": {
                if (!s.rand.equals(rand) || !salted(sid + rand).equals(mix)) return Reply.xml(bad);
                ringNumbers.add(text(d, "RINGNO"));
                return Reply.xml(response(cmd, "E000", "OK", ""));
            }
            default: return Reply.xml(response(cmd, "E100", "unknown command", ""));
        }
    }
}
