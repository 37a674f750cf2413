/*
 * Holds one login session: the app version parsed from the installed package's versionName, and
 * the server hosts, ports, session id and membership status sent by the server. It builds the
 * request URLs for server calls from these values. Session values arrive in bulk from a parsed XML
 * Document through setInfo, or one key at a time through setValue, and clear resets them for the
 * next login. Most URL builders append sNeedParam, a shared query string that refreshSNeedParam
 * assembles from the version and sid, so it has to be rebuilt after sid changes. The content
 * language comes from a stored preference checked against the server's accepted list, and the UI
 * language comes from the device locale captured in the constructor.
 */
package com.tortenia.hifree.android.xml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.tortenia.hifree.android.R;
import com.tortenia.hifree.android.service.KKServiceUtils;
import com.tortenia.hifree.android.share.KKDebug;
import com.tortenia.hifree.android.util.Base64Coder;

import java.net.URLEncoder;
import java.util.Locale;

import org.w3c.dom.Document;

import static com.tortenia.hifree.android.xml.XMLUtils.getNodeText;

public class LoginInfo
{

    /**
     * Values of the status field as read by getState. isError treats zero and every negative code
     * as an error, and canDownloadSong accepts 2, 3 and anything higher.
     */
    public static final int LOGIN_SERVER_MANTAIN        = -3;
    public static final int LOGIN_PASSWORD_ERROR        = -2;
    public static final int LOGIN_USER_NOT_EXIST        = -1;
    public static final int LOGIN_ERROR                 = 0;
    public static final int LOGIN_OVERDUE_MEMBER        = 1;
    public static final int LOGIN_FORMAL_MEMBER         = 2;
    public static final int LOGIN_EXPERIENCE            = 3;
    /**
     * Territory codes; getTerrID falls back to TERR_ID_TW when terr_id is unset.
     */
    public static final int TERR_ID_TW                  = 0;
    public static final int TERR_ID_HK                  = 2;

    /* API Version */
    public int majorVerion = -1;
    /**
     * majorVerion and minorVersion are parsed in the constructor from a four-part versionName.
     * Both stay -1 when parsing fails, and -1 turns off the update checks.
     */
    public int minorVersion = -1;
    public String versionName;
    /**
     * Device configuration captured once at construction; its locale drives the UI language and
     * the fallback content language.
     */
    private Configuration _conf;

    /* Login infomation */
    public String state;
    /**
     * Raw strings as sent by the server. The numeric ones (status, versions, terr_id) are parsed
     * on every read, so a non-numeric value throws NumberFormatException at that point.
     */
    public String login_msg;
    public String sid;
    public String major_version;
    public String minor_version;
    public String update_msg;
    public String update_msg2;
    public String dl_host;
    public String dl_url;
    public String ds;
    public String ds_port;
    public String ss;
    public String ss_port;
    public String is;
    public String is_port;
    public String cs;
    public String cs_port;
    public String ts;
    public String ts_port;

    /**
     * Host for the pay, registration and password pages. It starts at DFT_WS, returns to it on
     * clear, and within this class only setValue can change it.
     */
    public String ws = DFT_WS;

    public String ffs;
    public String member_descr;
    public String terr_id;
    public String terr_name;
    /**
     * Language codes the server accepts, kept in the order given; the first one is the fallback
     * content language.
     */
    public String[] accept_langs;
    public String content_key;
    /**
     * Parallel to accept_langs, holding each code's position in the lang_entries string array: tc
     * 0, sc 1, hk 2, en 3.
     */
    private int[] accept_lang_idxs;

    /* request parameters */
    public String sNeedParam;
    /**
     * sNeedParam is the common query string built by refreshSNeedParam; within this class uid is
     * only reset, by clear.
     */
    public String uid;

    /* constants */
    private static final String DFT_WS                 = "www.service.example";
    /**
     * Templates filled by String.format. Each %04d%04d pair takes majorVerion and minorVersion
     * zero-padded, so 102 and 304 become ver=01020304.
     */
    private static final String GET_FFS_URL            = "http://%s";
    private static final String GET_TICKET_URL         = "http://%s:%s/ticket.php";
    private static final String GET_LYRIC_URL          = "http://%s:%s/get_lyrics.php?song_id=%s&lang=%s&ui_lang=%s&%s";
    private static final String GET_SONG_INFO_URL      = "http://%s:%s/song_info.php?song_id=%s&lang=%s&ui_lang=%s&%s";
    private static final String BACKUP_LOAD_URL        = "http://%s:%s/backup_load.php?enc=u&ver=%04d%04d&osx=%s&sid=%s&lang=%s&ui_lang=%s";
    private static final String BACKUP_SAVE_URL        = "http://%s:%s/backup_save.php?enc=u&ver=%04d%04d&osx=%s&sid=%s&lang=%s&ui_lang=%s";
    private static final String GET_SONG_LIST_URL      = "http://%s:%s/song.php?artist=%s&genre=%s&album=%s&lang=%s&ui_lang=%s&%s";
    private static final String RELOGIN_URL            = "http://%s:%s/check.php?hifree_auto=1&%s";
    /**
     * The two login endpoints differ only in host and carry the version but no session parameters.
     */
    private static final String LOGIN1_URL             = "https://auth1.service.example/air_login.php?enc=u&oenc=kkt&ver=%04d%04d&a_type=hn&hifree_auto=1&os=android&osx=hifree";
    private static final String LOGIN2_URL             = "https://auth2.service.example/air_login.php?enc=u&oenc=kkt&ver=%04d%04d&a_type=hn&hifree_auto=1&os=android&osx=hifree";
    private static final String GET_ARTIST_LIST_URL    = "http://%s:%s/artist.php?genre=%s&index_type=%s&index=%s&lang=%s&ui_lang=%s&%s";
    private static final String GET_ALBUM_LIST_URL     = "http://%s:%s/album.php?artist=%s&genre=%s&lang=%s&ui_lang=%s&%s";
    /**
     * The first slot takes the album id modulo 100 and the second the full id; see
     * getAlbumCoverURL.
     */
    private static final String ALBUM_COVER_URL        = "http://img.service.example/d/alb/%s/%s.300.jpg";
    private static final String PRE_LOGIN_URL          = "http://prelogin.service.example/pre_login.php?enc=u&ver=%04d%04d&osx=%s&sim_optr=%s&oenc=kkt&lang=%s&ui_lang=%s";
    private static final String CHANNEL_SONG_LIST_URL  = "http://%s:%s/get_channel_song.php?ch_id=%s&%s";
    private static final String GENRE_URL              = "http://%s:%s/genre.php?lang=%s&ui_lang=%s&%s";
    private static final String SEARCH_SONG_URL        = "http://%s:%s/search.php?song_name=%s&lang=%s&ui_lang=%s&%s";
    private static final String MAC_LIC_GET_URL        = "http://license.service.example/mac_lic_get.php?kkid=%s&lang=%s&ui_lang=%s&%s";
    private static final String ANDROID_PAY_URL        = "http://%s/client/android_pay.php?ver=%04d%04d&osx=%s&imei=%s&sid=%s&lang=%s&ui_lang=%s";
    private static final String ANDROID_REG_URL        = "http://%s/client/android_reg.php?ver=%04d%04d&osx=%s&imei=%s&model=%s&lang=%s&ui_lang=%s";
    private static final String PASSWORD_FORGET_URL    = "http://%s/client/pw_forget.php?lang=%s&ui_lang=%s";
    private static final String METERING_URL           = "http://metering.service.example/tdls.php?sid2=%s&lang=%s&ui_lang=%s&%s";
    private static final String CHANNEL_LIST_URL       = "http://%s:%s/channel.php?%s";
    private static final String MV_CHANNEL_LIST_URL    = "http://%s:%s/mv_channel.php?%s";
    private static final String MV_LIST_URL            = "http://%s:%s/mv_channel.php?channel_id=%s&%s";
    private static final String FTTXS_LOGIN1_HOST      = "api.partner.example";
    private static final String FTTXS_LOGIN2_HOST      = "api2.partner.example";
    private static final String GET_LIST_URL           = "http://%s:%s/get_list.php?topic_id=%s&article_id=%s&lang=%s&ui_lang=%s&%s";
    /**
     * Sent as the osx value in the pre-login, backup, pay and registration URLs.
     */
    public final String androidSdkVersion         = "android" + Build.VERSION.RELEASE;

    public LoginInfo(Context context)
    {
        try {
            _conf = context.getResources().getConfiguration();
            // for parsing version name
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            String[] verTags = versionName.split("[.]");
            // Parts beyond the fourth are ignored; fewer than four leave both versions at -1.
            if (verTags.length >= 4) {
                majorVerion  = 100*Integer.parseInt(verTags[0]) +     Integer.parseInt(verTags[1]);
                minorVersion = 100*Integer.parseInt(verTags[2]) + Integer.parseInt(verTags[3]);
            } else {
                KKDebug.e("Player: LoginInfo", "AndroidManigest.xml has wrong versionName.");
            }
        } catch (Exception e) {
            KKDebug.e("Player: LoginInfo", e.toString());
        }
    }

    /**
     * A missing status counts as LOGIN_ERROR, so a cleared object reports isError true.
     */
    public int getState()
    {
        return (state == null) ? LOGIN_ERROR : Integer.parseInt(state);
    }

    public boolean isServerMantain()
    {
        return (getState() == LOGIN_SERVER_MANTAIN);
    }

    /**
     * True for maintenance, wrong password, unknown user and generic error, that is every value at
     * or below zero.
     */
    public boolean isError()
    {
        return (getState() <= LOGIN_ERROR);
    }

    public String getVersionName()
    {
        return versionName;
    }

    public String getContentKey()
    {
        return content_key;
    }

    public boolean isFormalMember()
    {
        return (getState() == LOGIN_FORMAL_MEMBER);
    }

    public boolean isOverdueMember()
    {
        return (getState() == LOGIN_OVERDUE_MEMBER);
    }

    /**
     * True for formal members, for experience status (3) and for any higher code.
     */
    public boolean canDownloadSong()
    {
        return (getState() >= LOGIN_FORMAL_MEMBER);
    }
    
    public int getTerrID()
    {
        return (terr_id == null) ? TERR_ID_TW : Integer.parseInt(terr_id);
    }

    /**
     * A forced update is needed when the server's major version exceeds the local one, for example
     * server 103 against local 102. With no server value, or a local version that was never
     * parsed, it returns false.
     */
    public boolean needForceUpdate()
    {
        if ((major_version == null) || (majorVerion == -1)) {
            return false;
        }

        return Integer.parseInt(major_version) > majorVerion;
    }

    /**
     * A recommended update needs a server major version at least equal to the local one and a
     * strictly newer minor. Server 102/305 against local 102/304 gives true; server 102/304 gives
     * false.
     */
    public boolean needRecommendedUpdate() 
    {
        if ((minor_version == null) || (major_version == null) || (minorVersion == -1)) {
            return false;
        }

        return (Integer.parseInt(major_version) >= majorVerion) && 
               (Integer.parseInt(minor_version) > minorVersion);
    }

    /**
     * Zero-padded and joined by an underscore, so 102 and 304 give 0102_0304, and unparsed
     * versions print as -001_-001.
     */
    public String getVersionTag()
    {
        return String.format("%04d_%04d", majorVerion, minorVersion);
    }

    /**
     * Resets the server-supplied values for a new login. The version fields parsed in the
     * constructor and _conf are kept, and ws goes back to its default rather than to null.
     */
    public void clear()
    {
        state = null;
        login_msg = null;
        sid = null;
        major_version = null;
        minor_version = null;
        update_msg = null;
        update_msg2 = null;
        dl_host = null;
        dl_url = null;
        ds = null;
        ds_port = null;
        ss = null;
        ss_port = null;
        is = null;
        is_port = null;
        cs = null;
        cs_port = null;
        ts = null;
        ts_port = null;
        ws = DFT_WS;
        ffs = null;
        member_descr = null;
        terr_id = null;
        terr_name = null;
        accept_langs = null;
        sNeedParam = null;
        uid = null;
        accept_lang_idxs = null;
    }

    /**
     * Splits a comma-separated code list: tc,en gives accept_langs [tc, en] and indexes [0, 3]. A
     * null argument leaves both arrays as they were. An unrecognized code keeps the array default
     * 0 and so shows the first lang_entries label.
     */
    private void setAcceptLangs(String accept_lang)
    {
        if (accept_lang != null) {
            accept_langs = accept_lang.split(",");
            accept_lang_idxs = new int[accept_langs.length];
            for (int i = 0; i < accept_lang_idxs.length; i += 1) {
                String lang = accept_langs[i];
                if (lang.equals("tc")) {
                    accept_lang_idxs[i] = 0;
                }
                else if (lang.equals("sc")) {
                    accept_lang_idxs[i] = 1;
                }
                else if (lang.equals("hk")) {
                    accept_lang_idxs[i] = 2;
                }
                else if (lang.equals("en")) {
                    accept_lang_idxs[i] = 3;
                }
            }
        }
    }

    /**
     * Maps each accepted code to its display label through accept_lang_idxs, keeping the server's
     * order. Returns null until accept_lang has been set.
     */
    public String[] getLangEntries(Context context)
    {
        if (accept_lang_idxs == null) {
            return null;
        }
        else {
            String[] entries = context.getResources().getStringArray(R.array.lang_entries);
            String[] langs = new String[accept_lang_idxs.length];
            for (int i = 0; i < langs.length; i += 1) {
                langs[i] = entries[accept_lang_idxs[i]];
            }
            return langs;
        }
    }

    public String[] getLangValues()
    {
        return accept_langs;
    }

    /**
     * Exact, case-sensitive match; false when either side is null.
     */
    private boolean containLang(String lang)
    {
        if ((lang != null) && (accept_langs != null)) {
            for (String cl : accept_langs) {
                if (cl.equals(lang)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Bulk load of the login response: takes each field's text from the Document, then rebuilds
     * sNeedParam with the new sid. is, cs, ws, terr_id, terr_name and accept_lang are not read
     * here and come only through setValue. A null Document changes nothing.
     */
    public void setInfo(Document XMLDoc)
    {
        if (XMLDoc != null) {
            sid           = getNodeText(XMLDoc, "sid");
            ds            = getNodeText(XMLDoc, "ds");
            ds_port       = getNodeText(XMLDoc, "ds_port");
            state         = getNodeText(XMLDoc, "status");
            major_version = getNodeText(XMLDoc, "major_version");
            minor_version = getNodeText(XMLDoc, "minor_version");
            update_msg    = getNodeText(XMLDoc, "update_msg");
            update_msg2   = getNodeText(XMLDoc, "update_msg2");
            login_msg     = getNodeText(XMLDoc, "login_msg");
            ss            = getNodeText(XMLDoc, "ss");
            ss_port       = getNodeText(XMLDoc, "ss_port");
            ts            = getNodeText(XMLDoc, "ts");
            ts_port       = getNodeText(XMLDoc, "ts_port");
            dl_host       = getNodeText(XMLDoc, "dl_host");  
            dl_url        = getNodeText(XMLDoc, "dl_url");
            member_descr  = getNodeText(XMLDoc, "member_descr");
            ffs           = getNodeText(XMLDoc, "ffs");
            content_key   = getNodeText(XMLDoc, "content_key");
            refreshSNeedParam();
        }
    }

    /**
     * Assigns one field by its server key name; status maps to state, and accept_lang is split
     * through setAcceptLangs. Unknown keys are ignored and a null key throws NullPointerException.
     * sNeedParam is not rebuilt here, so a sid set this way reaches the URLs only after
     * refreshSNeedParam is called.
     */
    public void setValue(String key, String value)
    {
        if (key.equals("status")) {
            state = value;
        }
        else if (key.equals("login_msg")) {
            login_msg = value;
        }
        else if (key.equals("sid")) {
            sid = value;
        }
        else if (key.equals("major_version")) {
            major_version = value;
        }
        else if (key.equals("minor_version")) {
            minor_version = value;
        }
        else if (key.equals("update_msg")) {
            update_msg = value;
        }
        else if (key.equals("update_msg2")) {
            update_msg2 = value;
        }
        else if (key.equals("dl_host")) {
            dl_host = value;
        }
        else if (key.equals("dl_url")) {
            dl_url = value;
        }
        else if (key.equals("ds")) {
            ds = value;
        }
        else if (key.equals("ds_port")) {
            ds_port = value;
        }
        else if (key.equals("ss")) {
            ss = value;
        }
        else if (key.equals("ss_port")) {
            ss_port = value;
        }
        else if (key.equals("is")) {
            is = value;
        }
        else if (key.equals("is_port")) {
            is_port = value;
        }
        else if (key.equals("cs")) {
            cs = value;
        }
        else if (key.equals("cs_port")) {
            cs_port = value;
        }
        else if (key.equals("ts")) {
            ts = value;
        }
        else if (key.equals("ts_port")) {
            ts_port = value;
        }
        else if (key.equals("ws")) {
            ws = value;
        }
        else if (key.equals("ffs")) {
            ffs = value;
        }
        else if (key.equals("member_descr")) {
            member_descr = value;
        }
        else if (key.equals("terr_id")) {
            terr_id = value;
        }
        else if (key.equals("terr_name")) {
            terr_name = value;
        }
        else if (key.equals("accept_lang")) {
            setAcceptLangs(value);
        }
    }

    public void refreshSNeedParam()
    {
        // Captures sid and the version at call time; for example version 102/304 and sid abc give
        // ver=01020304 and sid=abc inside the string.
        sNeedParam = String.format("enc=u&ver=%04d%04d&os=android&osver=%s&osx=hifree&oenc=kkt&sid=%s",
                                   majorVerion, minorVersion, Build.VERSION.RELEASE, sid);
    }

    /**
     * Fallback used when there is neither a preference nor a server list: sc for a
     * simplified-Chinese locale, tc for every other locale.
     */
    private String getSystemDftContentLang()
    {
        return isSimplifiedChinese() ? "sc":"tc";
    }

    /**
     * Picks, in this order, the stored preference if the server accepts it or no server list is
     * known yet, then the server's first accepted code, then the locale default. For example,
     * preference en with accept_langs [tc, sc] yields tc.
     */
    public String getContentLang()
    {
        String dftLang;
        String preferedLang = KKServiceUtils.getPrefContentLang();
        if (preferedLang != null) {
            if ((accept_langs != null) && !containLang(preferedLang)) {
                dftLang = accept_langs[0];
            }
            else {
                dftLang = preferedLang;
            }
        }
        else {
            if (accept_langs != null) {
                dftLang = accept_langs[0];
            }
            else {
                dftLang = getSystemDftContentLang();
            }
        }
        
        // dftLang is never null here, so an absent preference also counts as different and gets
        // stored.
        if (!dftLang.equals(preferedLang)) {
            KKServiceUtils.setPrefContentLang(dftLang);
        }

        return dftLang;
    }

    /**
     * Stores only codes in the server's accepted list; any other code, including every code before
     * accept_lang is known, is dropped without notice.
     */
    public void setContentLang(String contentLang)
    {
        if (containLang(contentLang)) {
            KKServiceUtils.setPrefContentLang(contentLang);
        }
    }

    private boolean isTraditionalChinese()
    {
        // Locale.equals compares language and country exactly, so zh and zh_TW match here while
        // zh_HK matches neither Chinese check.
        return (_conf.locale.equals(java.util.Locale.CHINESE) ||
                _conf.locale.equals(java.util.Locale.TAIWAN) ||
                _conf.locale.equals(java.util.Locale.TRADITIONAL_CHINESE));
    }

    private boolean isSimplifiedChinese()
    {
        return (_conf.locale.equals(java.util.Locale.CHINA) || 
                _conf.locale.equals(java.util.Locale.SIMPLIFIED_CHINESE) || 
                _conf.locale.equals(java.util.Locale.PRC));
    }

    private String getUILang()
    { 
        // tc for zh or zh_TW, sc for zh_CN, and en for every other locale, including zh_HK.
        return isTraditionalChinese() ? "tc":
               (isSimplifiedChinese() ? "sc":"en");
    }

    /* API URL */

    public String getPreLoginURL(String simOptr)
    {
        // osx here is androidSdkVersion, not the fixed value used in sNeedParam.
        return String.format(PRE_LOGIN_URL, majorVerion, minorVersion, androidSdkVersion, simOptr, 
                             getContentLang(), getUILang());
    }

    public String getLogin1URL()
    {
        return String.format(LOGIN1_URL, majorVerion, minorVersion);
    }

    public String getLogin2URL()
    {
        return String.format(LOGIN2_URL, majorVerion, minorVersion);
    }

    public String getReloginURL()
    {
        // Goes to the ss host with the full sNeedParam and no language parameters.
        return String.format(RELOGIN_URL, ss, ss_port, sNeedParam);
    }

    public String getArtistListURL(String genre_id, String index_type, String index)
    {
        // Returns null until sNeedParam exists. Otherwise it reuses sNeedParam with oenc switched
        // from kkt to xml for this request, and the stored string stays unchanged.
        if (sNeedParam == null) {
            return null;
        }
        else {
            String paramWithOenc = sNeedParam.replace("oenc=kkt", "oenc=xml");
            return String.format(GET_ARTIST_LIST_URL, ds, ds_port, genre_id, index_type, index, 
                                 getContentLang(), getUILang(), paramWithOenc);
        }
    }

    public String getSongListURL(String artist_id, String genre_id, String album_id)
    {
        // Unlike the artist list, this formats even while sNeedParam is null and keeps oenc=kkt.
        return String.format(GET_SONG_LIST_URL, ds, ds_port, artist_id, genre_id, album_id, 
                             getContentLang(), getUILang(), sNeedParam);
    }

    public String getChannelSongListURL(String channel_id)
    {
        // Same null guard and oenc switch as getArtistListURL.
        if (sNeedParam == null) {
            return null;
        }
        else {
            String paramWithOenc = sNeedParam.replace("oenc=kkt", "oenc=xml");
            return String.format(CHANNEL_SONG_LIST_URL, ds, ds_port, channel_id, paramWithOenc);
        }
    }
    
    public String getListURL(String topic_id, String article_id)
    {
        // Same null guard and oenc switch as getArtistListURL.
        if (sNeedParam == null) {
            return null;
        }
        else {
        	String paramWithOenc = sNeedParam.replace("oenc=kkt", "oenc=xml");
        	return String.format(GET_LIST_URL, ds, ds_port, topic_id, article_id, 
                                 getContentLang(), getUILang(), paramWithOenc);
        }
    }
        
    public String getTicketURL()
    {
        // Ticket requests go to the ts host and carry no session parameters.
        return String.format(GET_TICKET_URL, ts, ts_port);
    }

    public String getFFSURL()
    {
        return String.format(GET_FFS_URL, ffs);
    }

    public String getAlbumCoverURL(String album_id)
    {
        // Groups covers by the id's last two decimal digits: album 12345 gives bucket 45. A
        // non-numeric id throws NumberFormatException.
        if (album_id == null) {
            return null;
        }
        else {
            int album_id_mod = Integer.parseInt(album_id)%100;
            return String.format(ALBUM_COVER_URL, album_id_mod, album_id);
        }
    }

    public String getLyricURL(String song_id, String lang)
    {
        // The lang argument overrides the content language; the one-argument form passes
        // getContentLang.
        return String.format(GET_LYRIC_URL, ds, ds_port, song_id, lang, getUILang(), sNeedParam);
    }

    public String getLyricURL(String song_id)
    {
        return getLyricURL(song_id, getContentLang());
    }

    public String getSongInfoURL(String song_id)
    {
        return String.format(GET_SONG_INFO_URL, ds, ds_port, song_id, getContentLang(), getUILang(), 
                             sNeedParam);
    }

    public String getBackupLoadURL()
    {
        // Backup load and save go to the is host, which only setValue fills, and send sid directly
        // instead of sNeedParam.
        return String.format(BACKUP_LOAD_URL, is, is_port, majorVerion, minorVersion, 
                             androidSdkVersion, sid, getContentLang(), getUILang());
    }

    public String getBackupSaveURL()
    {
        return String.format(BACKUP_SAVE_URL, is, is_port, majorVerion, minorVersion, 
                             androidSdkVersion, sid, getContentLang(), getUILang());
    }

    public String getSearchSongURL(String song_name)
    {
        // Same null guard and oenc switch as getArtistListURL. The song name is form-encoded with
        // the platform default charset, since no charset is passed.
        if (sNeedParam == null) {
            return null;
        }
        else {
            String paramWithOenc = sNeedParam.replace("oenc=kkt", "oenc=xml");
            return String.format(SEARCH_SONG_URL, ds, ds_port, URLEncoder.encode(song_name), 
                                 getContentLang(), getUILang(), paramWithOenc);
        }
    }

    public String getMeteringURL(String sid2)
    {
        // Metering and license URLs use fixed hosts, not the ones supplied at login.
        return String.format(METERING_URL, sid2, getContentLang(), getUILang(), sNeedParam);
    }

    public String getMacLicGetURL(String kkid)
    {
        return String.format(MAC_LIC_GET_URL, kkid, getContentLang(), getUILang(), sNeedParam);
    }

    public String getAndroidPayURL(String imeiCode)
    {
        // Sends the device id as given, together with sid.
        return String.format(ANDROID_PAY_URL, ws, majorVerion, minorVersion, androidSdkVersion, 
                             imeiCode, sid, getContentLang(), getUILang());
    }
    
    public String getAndroidRegURL(String imeiCode)
    {
        // Unlike the pay URL, this Base64-encodes the device id and adds Build.MODEL, and it sends
        // no sid.
        return String.format(ANDROID_REG_URL, ws, majorVerion, minorVersion, androidSdkVersion, 
                             Base64Coder.encodeString(imeiCode), Build.MODEL, getContentLang(), getUILang());
    }

    public String getPwForgetURL()
    {
        return String.format(PASSWORD_FORGET_URL, ws, getContentLang(), getUILang());
    }

    public String getAlbumListURL(String artist_id, String genre_id)
    {
        return String.format(GET_ALBUM_LIST_URL, ds, ds_port, artist_id, genre_id, 
                             getContentLang(), getUILang(), sNeedParam);
    }

    public String getMVChannelListURL()
    {
        // Channel and MV list URLs carry only sNeedParam, without language parameters.
        return String.format(MV_CHANNEL_LIST_URL, ds, ds_port, sNeedParam);
    }

    public String getMVListURL(String channel_id)
    {
        return String.format(MV_LIST_URL, ds, ds_port, channel_id, sNeedParam);
    }

    public String getChannelListURL()
    {
        return String.format(CHANNEL_LIST_URL, ds, ds_port, sNeedParam);
    }

    public String getGenreURL()
    {
        return String.format(GENRE_URL, ds, ds_port, getContentLang(), getUILang(), sNeedParam);
    }

}
