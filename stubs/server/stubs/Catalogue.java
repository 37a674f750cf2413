/*
 * Stand-in for the back-end data of the music service and of the operator's member service: the
 * lines (accounts) with their members, the operator-id account, channels, songs and music videos,
 * read with DOM from stubs/data/catalogue.xml. Members and selections change while tests run;
 * StubServers.reset() reads the file again.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Catalogue {
    /** A line of the member service; hn or sim is its user id at the music service. */
    public static final class Account {
        public String device, hn, sim, mixcode, password, selectedSn;
        public int hnmax;
        public final List<String[]> members = new ArrayList<>(); // {sn, uid}
        public String uid() { return hn != null ? hn : sim; }
        /** The phone's client rand: the device id cut or padded to 16 chars as the app does. */
        public String rand() { return clientRand(device); }
        public String[] member(String sn) {
            for (String[] m : members) if (m[0].equals(sn)) return m;
            return null;
        }
    }

    public static final class Operator { public String uid, mixcode, mixcode1, password; }

    public static final class Channel {
        public String id, name, cate; public int type;
        public List<String> items;
    }

    public static final class Song {
        public String id, name, artistId, artist, albumId, album, lyricist, composer, rbtid, refusedFor;
        public int length;
        public final List<String> lyrics = new ArrayList<>();
        public String rbtUrl() { return rbtid == null ? null : "http://rbt.service.example/ring.php?song_id=" + id + "&rbtid=" + rbtid; }
    }

    public static final class Video { public String id, title, artist, cover, url; }

    public static final List<Account> accounts = new ArrayList<>();
    public static Operator operator;
    public static final List<Channel> channels = new ArrayList<>(), mvChannels = new ArrayList<>();
    public static final Map<String, Song> songs = new LinkedHashMap<>();
    public static final Map<String, Video> videos = new LinkedHashMap<>();
    /** Album ids in order of first appearance; the index picks the cover colour. */
    public static final List<String> albums = new ArrayList<>();

    private Catalogue() {}

    static void load(File f) throws Exception {
        Document d = StubServers.dom(Files.readAllBytes(f.toPath()));
        accounts.clear(); channels.clear(); mvChannels.clear(); songs.clear(); videos.clear(); albums.clear();
        for (Element e : elements(d, "account")) {
            Account a = new Account();
            a.device = e.getAttribute("device"); a.hn = attr(e, "hn"); a.sim = attr(e, "sim");
            a.mixcode = e.getAttribute("mixcode"); a.password = attr(e, "password");
            a.hnmax = Integer.parseInt(e.getAttribute("hnmax"));
            for (Element m : elements(e, "member")) a.members.add(new String[] {m.getAttribute("sn"), m.getAttribute("uid")});
            accounts.add(a);
        }
        Element o = elements(d, "operator").get(0);
        operator = new Operator();
        operator.uid = o.getAttribute("uid"); operator.mixcode = o.getAttribute("mixcode");
        operator.mixcode1 = o.getAttribute("mixcode1"); operator.password = o.getAttribute("password");
        for (Element e : elements(d, "channel")) channels.add(channel(e, "songs"));
        for (Element e : elements(d, "mvchannel")) mvChannels.add(channel(e, "videos"));
        for (Element e : elements(d, "song")) {
            Song s = new Song();
            s.id = e.getAttribute("id"); s.name = e.getAttribute("name");
            s.artistId = e.getAttribute("artist_id"); s.artist = e.getAttribute("artist");
            s.albumId = e.getAttribute("album_id"); s.album = e.getAttribute("album");
            s.length = Integer.parseInt(e.getAttribute("length"));
            s.lyricist = attr(e, "lyricist"); s.composer = attr(e, "composer");
            s.rbtid = attr(e, "rbtid"); s.refusedFor = attr(e, "refused_for");
            for (Element l : elements(e, "line")) s.lyrics.add(l.getTextContent().trim());
            songs.put(s.id, s);
            if (!albums.contains(s.albumId)) albums.add(s.albumId);
        }
        for (Element e : elements(d, "video")) {
            Video v = new Video();
            v.id = e.getAttribute("id"); v.title = e.getAttribute("title"); v.artist = e.getAttribute("artist");
            v.cover = e.getAttribute("cover"); v.url = e.getAttribute("url");
            videos.put(v.id, v);
        }
    }

    private static Channel channel(Element e, String list) {
        Channel c = new Channel();
        c.id = e.getAttribute("id"); c.name = e.getAttribute("name"); c.cate = attr(e, "cate");
        c.type = e.hasAttribute("type") ? Integer.parseInt(e.getAttribute("type")) : 0;
        c.items = Arrays.asList(e.getAttribute(list).trim().split("\\s+"));
        return c;
    }

    private static String attr(Element e, String name) { return e.hasAttribute(name) ? e.getAttribute(name) : null; }

    private static List<Element> elements(Object parent, String name) {
        NodeList l = parent instanceof Document ? ((Document) parent).getElementsByTagName(name) : ((Element) parent).getElementsByTagName(name);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++) out.add((Element) l.item(i));
        return out;
    }

    /** As FttxsLoginInfo.InitParam: longer than 16 keeps the first 16, shorter is padded with 'H' in front. */
    public static String clientRand(String imei) {
        if (imei.length() > 16) return imei.substring(0, 16);
        StringBuilder sb = new StringBuilder(imei);
        while (sb.length() < 16) sb.insert(0, 'H');
        return sb.toString();
    }

    public static Account accountByRand(String rand) {
        for (Account a : accounts) if (a.rand().equals(rand)) return a;
        return null;
    }

    public static Channel channel(List<Channel> list, String id) {
        for (Channel c : list) if (c.id.equals(id)) return c;
        return null;
    }
}
