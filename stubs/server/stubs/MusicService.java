/*
 * Stand-in for the music service's servers: sign-in (auth1/auth2 air_login.php, over HTTPS), session check
 * (ss check.php), channel and song lists and lyrics (ds), tickets (ts ticket.php), song and video
 * bytes (ffs), album and video covers (img), play counts (metering tdls.php) and the ring-back page
 * (rbt). All hosts are *.service.example on port 80; answers are computed from the Catalogue.
 */
package stubs;

import com.tortenia.hifree.android.util.StringCrypt;
import stubs.Catalogue.Account;
import stubs.Catalogue.Channel;
import stubs.Catalogue.Song;
import stubs.Catalogue.Video;
import stubs.StubServers.Reply;
import stubs.StubServers.Req;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static stubs.StubServers.esc;
import static stubs.StubServers.md5;
import static stubs.StubServers.tag;

public final class MusicService {
    public static final String DS = "ds.service.example", SS = "ss.service.example", TS = "ts.service.example",
            FFS = "ffs.service.example", IMG = "img.service.example", METERING = "metering.service.example",
            RBT = "rbt.service.example";
    /** Bytes per second of song (128 kbit/s, as the player assumes). */
    public static final int BYTES_PER_SECOND = 16000, VIDEO_BYTES = 64000;

    private static final Pattern SONG_PATH = Pattern.compile("/cht/v\\d+/([0-9a-f]+)\\.wma");
    private static final Pattern COVER_PATH = Pattern.compile("/d/alb/(\\d+)/(\\d+)\\.300\\.jpg");

    private static final Map<String, String> sessions = new HashMap<>();      // sid -> user id
    private static final Map<String, String[]> tickets = new HashMap<>();     // ticket -> {song, mkey, mtime, checksum, sid}
    private static final List<String> loginAttempts = new ArrayList<>();
    private static final List<String> songsServed = new ArrayList<>();
    private static final Map<String, Integer> metering = new LinkedHashMap<>();
    private static int relogins;

    private MusicService() {}

    static void install() {
        for (String h : new String[] {"auth1.service.example", "auth2.service.example", DS, SS, TS, FFS, IMG, METERING, RBT})
            StubServers.register(h, MusicService::answer, MusicService::clear);
    }

    private static void clear() {
        sessions.clear(); tickets.clear(); loginAttempts.clear(); songsServed.clear(); metering.clear(); relogins = 0;
    }

    // ---- records for tests ----

    /** "uid:status" for each air_login.php call, in order. */
    public static List<String> loginAttempts() { synchronized (StubServers.LOCK) { return new ArrayList<>(loginAttempts); } }
    public static int reloginCount() { synchronized (StubServers.LOCK) { return relogins; } }
    /** Play counts per song id received by tdls.php (summed over posts). */
    public static Map<String, Integer> meteringCounts() { synchronized (StubServers.LOCK) { return new LinkedHashMap<>(metering); } }
    /** Song ids whose bytes were served, in order. */
    public static List<String> songsServed() { synchronized (StubServers.LOCK) { return new ArrayList<>(songsServed); } }
    /** User id of a live music-service session, or null. */
    public static String sessionUser(String sid) { synchronized (StubServers.LOCK) { return sessions.get(sid); } }

    /** The bytes served for a song: song_length x 16000 bytes, a pattern seeded by the song id. */
    public static byte[] songBytes(String songId) {
        Song s = Catalogue.songs.get(songId);
        return s == null ? null : pattern(s.id, s.length * BYTES_PER_SECOND);
    }

    public static byte[] videoBytes(String videoId) {
        return Catalogue.videos.containsKey(videoId) ? pattern("mv" + videoId, VIDEO_BYTES) : null;
    }

    /** RGB of an album's cover (one distinct hue per album of the catalogue), or -1. */
    public static int albumColor(String albumId) {
        int i = Catalogue.albums.indexOf(albumId);
        return i < 0 ? -1 : Color.HSBtoRGB(i / (float) Catalogue.albums.size(), 0.6f, 0.9f) & 0xffffff;
    }

    private static byte[] pattern(String seed, int size) {
        byte[] b = new byte[size];
        new Random(seed.hashCode()).nextBytes(b);
        return b;
    }

    // ---- requests ----

    private static Reply answer(Req r) throws Exception {
        String host = r.host.replaceFirst(":\\d+$", "").toLowerCase(), p = r.path;
        switch (host) {
            case "auth1.service.example": case "auth2.service.example":
                return p.equals("/air_login.php") && r.secure ? login(r) : null;  // sign-in over HTTPS only
            case SS: return p.equals("/check.php") ? check(r) : null;
            case DS:
                if (p.equals("/channel.php")) return channels(r);
                if (p.equals("/get_channel_song.php")) return channelSongs(r);
                if (p.equals("/get_lyrics.php")) return lyrics(r);
                return null;
            case TS: return p.equals("/ticket.php") ? ticket(r) : null;
            case FFS: return bytes(r);
            case IMG: return cover(r);
            case METERING: return p.equals("/tdls.php") ? metering(r) : null;
            case RBT: return ringPage(r);
            default: return null;
        }
    }

    private static String decodeId(String hex) {
        if (hex == null) return null;
        try { return new String(StringCrypt.decryptHex(hex), StandardCharsets.UTF_8); } catch (RuntimeException e) { return null; }
    }

    /** air_login.php: hn (or chtid for operator-id members) and mixcode = the password lower-cased. */
    private static Reply login(Req r) {
        String chtid = decodeId(r.f("chtid")), uid = chtid != null && !chtid.isEmpty() ? chtid : decodeId(r.f("hn"));
        String password = null;
        if (uid != null && uid.equals(chtid)) {
            if (uid.equals(Catalogue.operator.uid)) password = Catalogue.operator.password;
        } else if (uid != null) {
            for (Account a : Catalogue.accounts) if (uid.equals(a.uid())) password = a.password;
        }
        int status = password == null ? -1 : !password.toLowerCase().equals(r.f("mixcode")) ? -2 : 2;
        loginAttempts.add(uid + ":" + status);
        if (status != 2) return Reply.xml("<KKBOX>" + tag("status", status) + "</KKBOX>");
        String sid = StubServers.token(16);
        sessions.put(sid, uid);
        return loginReply(sid, uid);
    }

    private static Reply loginReply(String sid, String uid) {
        return Reply.xml("<KKBOX>" + tag("status", 2) + tag("sid", sid) + tag("ds", DS) + tag("ds_port", 80) + tag("ss", SS)
                + tag("ss_port", 80) + tag("ts", TS) + tag("ts_port", 80) + tag("ffs", FFS)
                + tag("member_descr", "Formal member " + uid) + tag("content_key", md5("content:" + uid).substring(0, 16)) + "</KKBOX>");
    }

    /** check.php (relogin): a live sid keeps its session. */
    private static Reply check(Req r) {
        String uid = sessions.get(r.q("sid"));
        if (uid == null) return Reply.xml("<KKBOX>" + tag("status", 0) + "</KKBOX>");
        relogins++;
        return loginReply(r.q("sid"), uid);
    }

    private static Reply channels(Req r) {
        if (!sessions.containsKey(r.q("sid"))) return Reply.xml("<KKBOX>" + tag("status", -1) + "</KKBOX>");
        StringBuilder sb = new StringBuilder("<KKBOX>" + tag("status", 1) + "<channel_list>");
        for (Channel c : Catalogue.channels)
            sb.append("<channel>").append(tag("channel_name", c.name)).append(tag("channel_id", c.id))
              .append(tag("cate_name", c.cate)).append(tag("channel_type", c.type)).append("</channel>");
        return Reply.xml(sb.append("</channel_list></KKBOX>").toString());
    }

    /** get_channel_song.php: compact, no self-closing tags, root KKBOX (KKXMLParser reads it). */
    private static Reply channelSongs(Req r) {
        StringBuilder sb = new StringBuilder("<KKBOX>");
        Channel c = Catalogue.channel(Catalogue.channels, r.q("ch_id"));
        if (!sessions.containsKey(r.q("sid"))) sb.append(tag("status", -1));
        else if (c == null) sb.append(tag("status", 0));
        else {
            sb.append(tag("status", 1)).append("<song_info_list>");
            for (String id : c.items) {
                Song s = Catalogue.songs.get(id);
                sb.append("<song_info>").append(tag("song_id", s.id)).append(tag("song_name", s.name))
                  .append(tag("artist_id", s.artistId)).append(tag("artist_name", s.artist))
                  .append(tag("album_id", s.albumId)).append(tag("album_name", s.album))
                  .append(tag("song_length", s.length)).append(tag("is_lyrics", s.lyrics.isEmpty() ? 0 : 1))
                  .append(tag("rbt_url", s.rbtUrl())).append("</song_info>");
            }
            sb.append("</song_info_list>");
        }
        return Reply.xml(sb.append("</KKBOX>").toString());
    }

    private static Reply lyrics(Req r) {
        Song s = Catalogue.songs.get(r.q("song_id"));
        if (!sessions.containsKey(r.q("sid"))) return Reply.xml("<KKBOX>" + tag("status", -1) + "</KKBOX>");
        if (s == null || s.lyrics.isEmpty()) return Reply.xml("<KKBOX>" + tag("status", 0) + "</KKBOX>");
        return Reply.xml("<KKBOX>" + tag("status", 1) + tag("lyrics", String.join("\n", s.lyrics))
                + tag("lyricist", s.lyricist) + tag("composer", s.composer) + "</KKBOX>");
    }

    /** ticket.php: content_id = Base64("artist:album:song"). */
    private static Reply ticket(Req r) {
        String sid = r.f("sid"), uid = sessions.get(sid);
        if (uid == null) return Reply.xml("<KKBOX>" + tag("status", -1) + tag("errmsg", "session expired") + "</KKBOX>");
        Song s = null;
        try {
            String[] ids = new String(Base64.getDecoder().decode(r.f("content_id")), StandardCharsets.UTF_8).split(":", -1);
            s = Catalogue.songs.get(ids[2]);
            if (s != null && !(ids.length == 3 && s.artistId.equals(ids[0]) && s.albumId.equals(ids[1]))) s = null;
        } catch (RuntimeException e) { /* malformed: unknown song */ }
        if (s == null) return Reply.xml("<KKBOX>" + tag("status", 0) + tag("errmsg", "unknown song") + "</KKBOX>");
        if (uid.equals(s.refusedFor)) return Reply.xml("<KKBOX>" + tag("status", -2) + tag("errmsg", "song not licensed for this account") + "</KKBOX>");
        String ticket = StubServers.token(16), mkey = StubServers.token(8), mtime = String.valueOf(System.currentTimeMillis() / 1000),
               checksum = md5(ticket + mkey).substring(0, 16);
        tickets.put(ticket, new String[] {s.id, mkey, mtime, checksum, sid});
        return Reply.xml("<KKBOX>" + tag("status", 1) + tag("ticket", ticket) + tag("mkey", mkey) + tag("mtime", mtime)
                + tag("checksum", checksum) + tag("album_id", s.albumId) + tag("lyrics_exists", s.lyrics.isEmpty() ? 0 : 1)
                + tag("song_is_tdl", 0) + "</KKBOX>");
    }

    /** mkey2 as TicketInfo.processTicket builds it. */
    static String mkey2(String mkey, String ticket) {
        String h = md5(mkey + "78913" + ticket.substring(0, 4) + "78913" + ticket.substring(8, 16) + "78913");
        return "1" + new StringBuilder(h).reverse();
    }

    private static Reply bytes(Req r) {
        Matcher m = SONG_PATH.matcher(r.path);
        if (m.matches()) {
            String[] t = tickets.get(m.group(1));
            if (t == null || !t[1].equals(r.q("mkey")) || !t[2].equals(r.q("mtime")) || !t[3].equals(r.q("ts"))
                    || !t[4].equals(r.q("sid")) || !mkey2(t[1], m.group(1)).equals(r.q("mkey2")))
                return Reply.html(403, "<html><body>ticket refused</body></html>");
            songsServed.add(t[0]);
            return Reply.of(200, "audio/x-ms-wma", songBytes(t[0]));
        }
        for (Video v : Catalogue.videos.values())
            if (URI.create(v.url).getPath().equals(r.path)) return Reply.of(200, "video/mp4", videoBytes(v.id));
        return null;
    }

    private static Reply cover(Req r) throws Exception {
        Matcher m = COVER_PATH.matcher(r.path);
        if (m.matches()) {
            int rgb = albumColor(m.group(2));
            boolean ok = rgb >= 0 && Integer.parseInt(m.group(2)) % 100 == Integer.parseInt(m.group(1));
            return ok ? png(300, rgb) : null;
        }
        int i = 0;
        for (Video v : Catalogue.videos.values()) {
            if (URI.create(v.cover).getPath().equals(r.path))
                return png(80, Color.HSBtoRGB((i + 0.5f) / Catalogue.videos.size(), 0.4f, 0.7f) & 0xffffff);
            i++;
        }
        return null;
    }

    private static Reply png(int size, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.of(200, "image/png", out.toByteArray());
    }

    /** tdls.php: tdls = Base64(StringCrypt.crypt("songid_<id>=<n>&...")), sid2 = md5(raw)[10..26). */
    private static Reply metering(Req r) {
        String raw;
        try { raw = new String(StringCrypt.decrypt(Base64.getMimeDecoder().decode(r.f("tdls"))), StandardCharsets.ISO_8859_1); }
        catch (RuntimeException e) { raw = null; }
        if (raw == null || !"hfs".equals(r.f("mode")) || !md5(raw).substring(10, 26).equals(r.q("sid2")))
            return Reply.xml("<KKBOX>" + tag("status", 0) + "</KKBOX>");
        if (!sessions.containsKey(r.q("sid"))) return Reply.xml("<KKBOX>" + tag("status", -1) + "</KKBOX>");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            Matcher m = Pattern.compile("songid_(.+)=(\\d+)").matcher(pair);
            if (!m.matches()) return Reply.xml("<KKBOX>" + tag("status", 0) + "</KKBOX>");
            counts.merge(m.group(1), Integer.parseInt(m.group(2)), Integer::sum);
        }
        counts.forEach((k, v) -> metering.merge(k, v, Integer::sum));
        return Reply.xml("<KKBOX>" + tag("status", 1) + "</KKBOX>");
    }

    private static Reply ringPage(Req r) {
        for (Song s : Catalogue.songs.values()) {
            if (s.rbtid != null && s.rbtid.equals(r.q("rbtid")))
                return Reply.html(200, "<html><head><title>Ring-back tone " + esc(s.rbtid) + "</title></head><body><h1>"
                        + esc(s.name) + "</h1><p>" + esc(s.artist) + "</p><p>Ring-back tone number " + esc(s.rbtid) + "</p></body></html>");
        }
        return null;
    }
}
