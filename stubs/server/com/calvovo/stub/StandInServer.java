/*
 * Stand-in for the newspaper service's servers: a plain JDK HttpServer, written from the app's
 * callers (RetroClient/DSSApiService, WebAPI, NetworkConnection.cdn, HighlightParser, Login,
 * PopupNotice, PopupContractAgree), not from the real service. It listens on a free loopback port;
 * the app reaches it through the JVM proxy setting (http.proxyHost/http.proxyPort) and it answers by
 * Host header and path:
 *   api.scrapservice.example  JSON API /api/v1.0/firstedition/<call> (Bearer token from login)
 *   webapi.example            XML/text web API /app/<call>.asp (EUC-KR), contract and notice pages
 *   papers.example            page images, cropped scrap images, the notice image
 *   rmt.example               thumbnails (thumbnailHandler.ashx?aspxerrorpath=<path><name>_M<px>.jpg)
 *   files.example             keyword highlight .bin files (little-endian, as HighlightParser reads)
 * Accounts, the paper, its articles, the notice and version come from seed.json; devices, scraps,
 * passwords and the contract state change in memory as the app calls.
 */
package com.calvovo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final String API = "/api/v1.0/firstedition/";
    static final String PAPERS = "http://papers.example";
    static final Pattern THUMB = Pattern.compile("aspxerrorpath=(.*)_M(\\d+)\\.jpg");
    static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    static final int CHAR_W = 14, CHAR_H = 18;     // one character cell of an article's text, in page pixels

    public static class Account {
        public String id, custId, status, fldrNm, custFldrTyCd;
        public int custFldrId, fromDays, thruDays;
        public boolean contractAgreed;
        public List<Device> devices = new ArrayList<>();
        public List<Scrap> scraps = new ArrayList<>();
        String password;    // the seed's plain password, replaced by its encrypted form on load

        public void setPassword(String plain) {
            password = encrypt(plain);
        }

        public boolean hasPassword(String plain) {
            return password.equals(encrypt(plain));
        }
    }

    public static class Device {
        public int devcId;
        public String devcKey, devcNm, deviceToken;
    }

    public static class Scrap {
        public long custScrapId;
        public int cno, pageNum;
        public String gcc, paperDate, scrapTitle, filePath, fileNm, poly, schKeyword, pageName, nctName;
        public transient byte[] image;     // the cropped image a multipart scrapSave sent
    }

    static class Paper {
        String gcc, mediaCd, mediaCmpnyNm, prdtTyCd, sctName;
        int width, height;
        List<Issue> issues;
    }

    static class Issue {
        int day;
        List<Page> pages;
        transient String date;
    }

    static class Page {
        int pageNo;
        String pageName, category, nct;
        List<Article> articles;
        transient String date, imagePath, imageName;
    }

    static class Article {
        long cno;
        String subject, content;
        int[] area;     // x1, y1, x2, y2 in page pixels
    }

    public static class Notice {
        public int no, type;
        public String title, text, url, src;
    }

    static class Version {
        String url, updateVersion, description;
        int supportVersion, currentVersion;
    }

    static class Seed {
        List<Account> accounts;
        Paper paper;
        Notice notice;
        Version version;
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    final Gson mGson = new GsonBuilder().serializeNulls().create();
    final List<Account> mAccounts;
    final Paper mPaper;
    final Version mVersion;
    final Map<String, Account> mTokens = new HashMap<>();
    final Map<String, Page> mPages = new HashMap<>();       // by image path + name without extension
    final Map<String, byte[]> mImages = new HashMap<>();
    HttpServer mHttp;
    int mNextDeviceId = 100;
    long mNextScrapId = 1;

    /** The notice getNoticeInfo answers with; null answers type -1 (no popup). Tests may replace it. */
    public Notice notice;
    /** Number of XML logout calls received. */
    public int logouts;
    /** One "custId,devcId,ip" line per userLog call. */
    public final List<String> userLog = new ArrayList<>();
    /** A JSON API call named here gets its connection closed unanswered, as a network error. Tests may set it. */
    public volatile String dropCall;

    StandInServer(Seed seed) {
        mAccounts = seed.accounts;
        mPaper = seed.paper;
        mVersion = seed.version;
        notice = seed.notice;
        for (Account a : mAccounts) {
            a.setPassword(a.password);
            for (Device d : a.devices)
                mNextDeviceId = Math.max(mNextDeviceId, d.devcId + 1);
        }
        for (Issue issue : mPaper.issues) {
            issue.date = LocalDate.now().plusDays(issue.day).toString();
            for (Page pg : issue.pages) {
                pg.date = issue.date;
                pg.imagePath = "/" + mPaper.mediaCd + "/" + issue.date.replace("-", "") + "/";
                pg.imageName = "p" + pg.pageNo + ".jpg";
                mPages.put(pg.imagePath + "p" + pg.pageNo, pg);
            }
        }
    }

    /** Reads the seed and starts serving on a free loopback port. */
    public static StandInServer start(File seedFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Seed seed;
        try (Reader r = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, Seed.class);
        }
        final StandInServer server = new StandInServer(seed);
        server.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.mHttp.createContext("/", server::handle);
        server.mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.mHttp.start();
        return server;
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public synchronized Account account(String id) {
        for (Account a : mAccounts)
            if (a.id.equals(id))
                return a;
        return null;
    }

    /** What GlobalVariables.encryptPassword sends: MD5 hex (lowercase) of the twice-Base64-encoded password. */
    static String encrypt(String plain) {
        Base64.Encoder b64 = Base64.getEncoder();
        String twice = b64.encodeToString(b64.encodeToString(plain.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(twice.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        if (dropCall != null && ex.getRequestURI().getRawPath().equals(API + dropCall)) {
            ex.close();
            return;
        }
        Reply reply;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (host.equals("api.scrapservice.example") && path.startsWith(API))
                    reply = api(path.substring(API.length()), ex.getRequestHeaders().getFirst("Authorization"),
                            ex.getRequestHeaders().getFirst("Content-Type"), query, body);
                else if (host.equals("webapi.example"))
                    reply = web(path, query, body);
                else if (host.equals("papers.example"))
                    reply = file(path);
                else if (host.equals("rmt.example") && query != null)
                    reply = thumbnail(query);
                else if (host.equals("files.example") && path.endsWith(".bin") && mPages.containsKey(path.substring(0, path.length() - 4)))
                    reply = new Reply(200, "application/octet-stream", bin(mPages.get(path.substring(0, path.length() - 4))));
                else
                    reply = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null)
            reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // ---- JSON API (DSSApiService) ----

    Reply api(String call, String auth, String contentType, String query, byte[] body) {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        form(query, p);
        if (contentType != null && contentType.startsWith("multipart/form-data"))
            multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), p, files);
        else
            form(new String(body, StandardCharsets.ISO_8859_1), p);

        if (call.equals("login"))
            return login(p);

        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Account a = mTokens.get(token);
        // The Password screen is also opened from Login before any login and then sends
        // "Bearer null"; the user id and current password identify the user there.
        if (a == null && !(call.equals("passUpdate") && "null".equals(token)))
            return json(401, false, null);

        switch (call) {
            case "deviceList":
                return json(200, true, mGson.toJsonTree(a.devices));
            case "deviceReg":
                return deviceReg(a, p);
            case "deviceDelete": {
                boolean removed = false;
                for (Iterator<Device> it = a.devices.iterator(); it.hasNext(); )
                    if (String.valueOf(it.next().devcId).equals(p.get("devcId"))) {
                        it.remove();
                        removed = true;
                    }
                return json(200, removed, null);
            }
            case "userLog":
                userLog.add(a.custId + "," + p.get("devcId") + "," + p.get("ip"));
                return json(200, true, null);
            case "paperList":
                return paperList(p.get("gcc"), p.get("paperDate"));
            case "scrapList": {
                int size = Integer.parseInt(p.get("pageSize"));
                int from = Math.min(a.scraps.size(), (Integer.parseInt(p.get("offSet")) - 1) * size);
                JsonObject result = new JsonObject();
                result.add("contentsDetail", mGson.toJsonTree(a.scraps.subList(from, Math.min(a.scraps.size(), from + size))));
                result.addProperty("totalCount", a.scraps.size());
                return json(200, true, result);
            }
            case "scrapSave":
                return scrapSave(a, p, files.get("image"));
            case "scrapDelete":
                removeScraps(a, p.get("custScrapIdList"));
                return json(200, true, null);
            case "passUpdate": {
                Account user = account(p.get("userId"));
                if (user == null || (a != null && a != user) || !user.password.equals(p.get("password")))
                    return json(403, false, null);
                user.password = p.get("newPassword");
                return json(200, true, null);
            }
            default:
                return null;
        }
    }

    Reply login(Map<String, String> p) {
        Account a = account(p.get("username"));
        if (a == null || !a.password.equals(p.get("userpassword")))
            return json(403, false, null);
        if (a.status.equals("탈퇴"))     // withdrawn
            return json(413, false, null);
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, a);

        JsonObject result = new JsonObject();
        result.add("token", obj("access_token", token));
        result.add("custFldr", arr(obj("custFldrId", a.custFldrId, "fldrNm", a.fldrNm, "custFldrTyCd", a.custFldrTyCd)));
        result.add("userInfo", arr(obj("custId", a.custId, "svcFromDt", LocalDate.now().plusDays(a.fromDays).toString(),
                "svcThruDt", LocalDate.now().plusDays(a.thruDays).toString(), "status", a.status)));
        result.add("mediaInfo", arr(obj("gcc", mPaper.gcc, "mediaCd", mPaper.mediaCd, "mediaCmpnyNm", mPaper.mediaCmpnyNm,
                "prdtTyCd", mPaper.prdtTyCd)));
        result.add("prdt", arr(obj("mediaCd", mPaper.mediaCd)));
        JsonArray svcList = new JsonArray();
        for (Issue issue : mPaper.issues) {
            Page cover = issue.pages.get(0);
            svcList.add(obj("paperDate", issue.date, "imagePath", cover.imagePath, "imageName", cover.imageName,
                    "sctName", mPaper.sctName));
        }
        result.add("svcList", svcList);
        return json(200, true, result);
    }

    Reply deviceReg(Account a, Map<String, String> p) {
        String key = p.containsKey("devcKey") ? p.get("devcKey") : p.get("devc_key");
        Device device = null;
        for (Device d : a.devices)
            if (d.devcKey.equals(key))
                device = d;
        if (device == null) {
            device = new Device();
            device.devcId = mNextDeviceId++;
            device.devcKey = key;
            device.devcNm = "";
            a.devices.add(device);
        }
        if (p.containsKey("devcNm"))
            device.devcNm = p.get("devcNm");
        device.deviceToken = p.get("devcToken");
        return json(200, true, mGson.toJsonTree(device));
    }

    Reply paperList(String gcc, String date) {
        JsonArray result = new JsonArray();
        for (Issue issue : mPaper.issues) {
            if (!issue.date.equals(date) || gcc == null || !gcc.startsWith(mPaper.mediaCd))
                continue;
            for (Page pg : issue.pages)
                result.add(obj("category", pg.category, "nct", pg.nct, "pageName", pg.pageName, "pageNo", pg.pageNo,
                        "paperDate", pg.date, "imagePath", pg.imagePath, "imageName", pg.imageName,
                        "fileSize", pageImage(pg).length));
        }
        return json(200, true, result);
    }

    Reply scrapSave(Account a, Map<String, String> p, byte[] image) {
        Page page = null;
        String url = p.get("imageUrl");
        if (url != null && url.startsWith(PAPERS) && url.endsWith(".jpg")) {
            page = mPages.get(url.substring(PAPERS.length(), url.length() - 4));
        } else {
            // The cropped-scrap form carries no paper date: take the newest issue with that page.
            for (Issue issue : mPaper.issues)
                for (Page pg : issue.pages)
                    if (String.valueOf(pg.pageNo).equals(p.get("pageNo")) && (page == null || pg.date.compareTo(page.date) > 0))
                        page = pg;
        }
        if (page == null)
            return json(404, false, null);

        Scrap s = new Scrap();
        s.custScrapId = mNextScrapId++;
        s.gcc = p.get("gcc");
        s.paperDate = page.date;
        s.cno = -1;
        s.pageNum = page.pageNo;
        s.scrapTitle = p.get("scrapTitle");
        s.schKeyword = p.get("schKeyword");
        s.pageName = page.pageName;
        s.nctName = page.category;
        if (image != null) {
            s.image = image;
            s.filePath = "/UserScrap/" + a.custId + "/";
            s.fileNm = s.custScrapId + ".jpg";
            // "[x1, y1, x2, y2, ...]" as sent becomes "P(x1,y1;x2,y2;...)" as scrapList gives it back
            String[] n = p.get("poly").replaceAll("[\\[\\] ]", "").split(",");
            StringBuilder poly = new StringBuilder("P(");
            for (int i = 0; i + 1 < n.length; i += 2)
                poly.append(i > 0 ? ";" : "").append(n[i]).append(',').append(n[i + 1]);
            s.poly = poly.append(')').toString();
        } else {
            s.filePath = page.imagePath;
            s.fileNm = page.imageName;
        }
        a.scraps.add(0, s);
        return json(200, true, obj("custScrapId", s.custScrapId));
    }

    void removeScraps(Account a, String idList) {
        List<String> ids = Arrays.asList(idList.split(","));
        for (Iterator<Scrap> it = a.scraps.iterator(); it.hasNext(); )
            if (ids.contains(String.valueOf(it.next().custScrapId)))
                it.remove();
    }

    Reply json(int code, boolean success, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.add("result", result);
        return new Reply(code, "application/json; charset=UTF-8", mGson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], mGson.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    // ---- XML / text web API (WebAPI) ----

    Reply web(String path, String query, byte[] body) {
        Map<String, String> p = new HashMap<>();
        raw(query, p);
        raw(new String(body, EUC_KR), p);
        switch (path) {
            case "/app/logout.asp":
                logouts++;
                return xml("<DATA>200</DATA>");
            case "/app/removeScrap.asp": {
                StringBuilder left = new StringBuilder();
                for (Account a : mAccounts) {
                    if (!String.valueOf(a.custFldrId).equals(p.get("CUST_FLDR_ID")))
                        continue;
                    removeScraps(a, p.get("CUST_SCRAP_ID_LST"));
                    for (Scrap s : a.scraps)
                        left.append(left.length() > 0 ? "," : "").append(s.custScrapId);
                }
                return xml("<DATA><SCRAPLIST>" + left + "</SCRAPLIST></DATA>");
            }
            case "/app/searchRC.asp":
                return search(p.get("Keyword"), p.get("GCCList"), p.get("PaperDate"), true);
            case "/app/searchRetail.asp":
                return search(p.get("Keyword"), p.get("sct_list"), p.get("PaperDate"), false);
            case "/app/getNoticeInfo.asp":
                if (notice == null)
                    return xml("<no>-1</no><type>-1</type>");
                return xml(tag("no", notice.no) + tag("type", notice.type) + tag("url", notice.url) + tag("src", notice.src));
            case "/app/getVersionInfo.asp":
                return new Reply(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESULT>"
                        + tag("url", mVersion.url) + tag("supportVersion", mVersion.supportVersion)
                        + tag("currentVersion", mVersion.currentVersion) + tag("updateVersion", mVersion.updateVersion)
                        + tag("description", mVersion.description) + "</RESULT>").getBytes(StandardCharsets.UTF_8));
            case "/app/checkContract.asp": {
                Account a = byCustId(p.get("gcode"));
                return new Reply(200, "text/plain; charset=UTF-8", (a != null && a.contractAgreed ? "Y" : "N").getBytes(StandardCharsets.UTF_8));
            }
            case "/app/contract.asp": {
                Account a = byCustId(p.get("gcode"));
                if (a == null)
                    return null;
                if ("Y".equals(p.get("agree"))) {
                    a.contractAgreed = true;
                    return html("Y");
                }
                // The popup's page: its buttons call the App bridge PopupContractAgree adds.
                return html("<h3>서비스 이용 약관</h3><p>전자 신문 서비스 이용 약관에 동의해 주세요.</p>"
                        + "<button id=\"agree\" onclick=\"var x=new XMLHttpRequest();x.open('GET','contract.asp?gcode="
                        + esc(a.custId) + "&amp;agree=Y',false);x.send();App.fnagree();\">동의</button> "
                        + "<button id=\"close\" onclick=\"App.fnclose2();\">닫기</button>");
            }
            case "/app/notice.asp":
                if (notice == null || !String.valueOf(notice.no).equals(p.get("no")))
                    return null;
                return html("<h3>" + esc(notice.title) + "</h3><p>" + esc(notice.text) + "</p>");
            default:
                return null;
        }
    }

    /** Articles of the paper on that date whose subject and text hold every word of the keyword. */
    Reply search(String keyword, String gcc, String date, boolean byPage) {
        List<Page> pages = new ArrayList<>();
        StringBuilder items = new StringBuilder();
        StringBuilder found = new StringBuilder();
        for (Issue issue : mPaper.issues) {
            if (!issue.date.equals(date) || gcc == null || !gcc.startsWith(mPaper.mediaCd))
                continue;
            for (Page pg : issue.pages) {
                for (Article ar : pg.articles) {
                    if (!matches(ar, keyword))
                        continue;
                    if (byPage) {
                        if (pages.contains(pg))
                            continue;
                        pages.add(pg);
                        found.append(found.length() > 0 ? "," : "").append(pg.pageNo);
                        items.append("<page>").append(tag("GCC", mPaper.gcc)).append(tag("image_path", pg.imagePath))
                                .append(tag("image_name", pg.imageName)).append(tag("page_name", pg.pageName))
                                .append(tag("page_no", pg.pageNo)).append(tag("paper_date", pg.date))
                                .append(tag("SCTname", mPaper.sctName)).append(tag("NCT", pg.nct))
                                .append(tag("NCTname", pg.category)).append("</page>");
                    } else {
                        found.append(found.length() > 0 ? "," : "").append(ar.cno);
                        items.append("<ARTICLE>").append(tag("CNO", ar.cno)).append(tag("TITLE", ar.subject))
                                .append(tag("CONTENTS", ar.content)).append(tag("GCC", mPaper.gcc))
                                .append(tag("IMAGE_PATH", pg.imagePath)).append(tag("IMAGE_NAME", pg.imageName))
                                .append(tag("KEYWORDS", keyword)).append(tag("NCT", pg.nct)).append(tag("NCTNAME", pg.category))
                                .append(tag("PAGE_NAME", pg.pageName)).append(tag("PAGE_NO", pg.pageNo))
                                .append(tag("POLY", "R(" + ar.area[0] + "," + ar.area[1] + "," + ar.area[2] + "," + ar.area[3] + ")"))
                                .append(tag("REGDATE", pg.date + " 06:00")).append("</ARTICLE>");
                    }
                }
            }
        }
        return xml(tag(byPage ? "pageNoList" : "allresult", found) + items);
    }

    static boolean matches(Article ar, String keyword) {
        String text = (ar.subject + " " + ar.content).toLowerCase();
        String[] words = keyword == null ? new String[0] : keyword.trim().toLowerCase().split("\\s+");
        for (String w : words)
            if (w.isEmpty() || !text.contains(w))
                return false;
        return words.length > 0;
    }

    Account byCustId(String custId) {
        for (Account a : mAccounts)
            if (a.custId.equals(custId))
                return a;
        return null;
    }

    static Reply xml(String inner) {
        return new Reply(200, "text/xml; charset=EUC-KR",
                ("<?xml version=\"1.0\" encoding=\"EUC-KR\"?><RESULT>" + inner + "</RESULT>").getBytes(EUC_KR));
    }

    static Reply html(String inner) {
        return new Reply(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + inner + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static String tag(String name, Object value) {
        return "<" + name + ">" + esc(value == null ? null : String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- files: page images, scrap images, notice image, thumbnails, highlight bins ----

    Reply file(String path) {
        if (path.endsWith(".jpg") && mPages.containsKey(path.substring(0, path.length() - 4)))
            return jpeg(pageImage(mPages.get(path.substring(0, path.length() - 4))));
        for (Account a : mAccounts)
            for (Scrap s : a.scraps)
                if (s.image != null && path.equals(s.filePath + s.fileNm))
                    return jpeg(s.image);
        if (notice != null && (PAPERS + path).equals(notice.src)) {
            BufferedImage img = blank(400, 300);
            label(img, "NOTICE " + notice.no);
            return jpeg(encode(img));
        }
        return null;
    }

    Reply thumbnail(String query) {
        Matcher m = THUMB.matcher(query);
        if (!m.matches() || !mPages.containsKey(m.group(1)))
            return null;
        BufferedImage page = render(mPages.get(m.group(1)));
        int w = Math.max(1, Math.min(page.getWidth(), Integer.parseInt(m.group(2))));
        int h = page.getHeight() * w / page.getWidth();
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(page, 0, 0, w, h, null);
        g.dispose();
        return jpeg(encode(thumb));
    }

    byte[] pageImage(Page pg) {
        String key = pg.imagePath + pg.imageName;
        if (!mImages.containsKey(key))
            mImages.put(key, encode(render(pg)));
        return mImages.get(key);
    }

    /** A light page with its article boxes and its page number. */
    BufferedImage render(Page pg) {
        BufferedImage img = blank(mPaper.width, mPaper.height);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xB8B0A0));
        for (Article ar : pg.articles)
            g.drawRect(ar.area[0], ar.area[1], ar.area[2] - ar.area[0], ar.area[3] - ar.area[1]);
        g.dispose();
        label(img, pg.date + "  p." + pg.pageNo);
        return img;
    }

    static BufferedImage blank(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF6F3EC));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static void label(BufferedImage img, String text) {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x303030));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(text, 30, 60);
        g.dispose();
    }

    static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply jpeg(byte[] data) {
        return new Reply(200, "image/jpeg", data);
    }

    /**
     * Page bin for HighlightParser.parseHighlightRectFromPageBin: version, 16 unused bytes, three
     * skipped blocks (the first padded so the file is over 72 bytes), the character records of
     * each article laid out in its area (subject line, then text; blanks take no record), then the
     * page size in pixels. All little-endian.
     */
    byte[] bin(Page pg) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        float w = mPaper.width, h = mPaper.height;
        for (Article ar : pg.articles) {
            int x = ar.area[0], y = ar.area[1];
            for (char c : (ar.subject + "\n" + ar.content).toCharArray()) {
                if (c == '\n' || x + CHAR_W > ar.area[2]) {
                    x = ar.area[0];
                    y += CHAR_H;
                }
                if (y + CHAR_H > ar.area[3])
                    break;
                if (Character.isWhitespace(c))
                    continue;
                byte[] text = String.valueOf(c).getBytes(EUC_KR);
                le(records, 0);
                le(records, text.length);
                records.write(text, 0, text.length);
                le(records, Float.floatToIntBits(x / w));
                le(records, Float.floatToIntBits(y / h));
                le(records, Float.floatToIntBits(CHAR_W / w));
                le(records, Float.floatToIntBits(CHAR_H / h));
                x += CHAR_W;
                count++;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 1);
        out.write(new byte[16], 0, 16);
        le(out, 40);
        out.write(new byte[40], 0, 40);
        le(out, 0);
        le(out, 0);
        le(out, count);
        byte[] r = records.toByteArray();
        out.write(r, 0, r.length);
        le(out, mPaper.width);
        le(out, mPaper.height);
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    // ---- request parsing ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** URL-encoded UTF-8 form or query, as Retrofit sends it. */
    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** WebAPI's PostParams: k=v pairs joined by '&', not URL-encoded (the body arrives as EUC-KR). */
    static void raw(String s, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
        }
    }

    /** multipart/form-data: text parts (UTF-8) into p, parts with a file name into files. */
    static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);     // one char per byte
        for (String part : all.split("(?:^|\r\n)--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find())
                continue;
            byte[] data = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename="))
                files.put(name.group(1), data);
            else
                p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
        }
    }
}
