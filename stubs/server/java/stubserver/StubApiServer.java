// Stand-in for the app's API server (the api and mobi hosts of Constants), for tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * JDK only; answers are computed from stubserver/stub-data.json on the classpath. It
 * listens on 127.0.0.1, port from the system property {@code stub.port} (default 18080). The path
 * starts with the host prefix: /uk and /ire (api hosts), /mobi-uk and /mobi-ire (mobi hosts).
 *
 * <p>Every API answer is {@code {"config":{"dataHash":h},"data":...}}; h is the SHA-1 of the data
 * block. When the posted form field {@code dataHash} equals h, the data key is left out (the
 * handlers read a missing data as unchanged). Errors of get-rewards, rate-a-film and booking-init
 * come as {@code {"config":{"dataHash":""},"data":{"error":"<message for the user>"}}}. Unknown
 * paths, sites and films give HTTP 404.
 *
 * <p>Endpoints under {prefix}/android-3.7.1/api/ (POST with a form; GET works too), shapes not shown
 * by the first commit's handlers:
 * <ul>
 * <li>update: data (only when the data file names a version newer than the path's) is
 * {title, description, storeUrl, newVersion, reminderInterval, forceUpdate}; otherwise no data.</li>
 * <li>all-cinemas: data [{id, name, siteAddress1, postCode, latitude, longitude (numbers),
 * isPremiere, isLuxe, isVista (booleans)}]. Premiere is id 105 (Constants.PREMIERE_CINEMA).</li>
 * <li>film-attributes, performance-attributes: data [{id, name}]; performance attribute ids are
 * the show times' "attributes" tokens, film attribute ids the "filmAttributes" ones.</li>
 * <li>all-current-active-films: data {currentFilms: [ids]}.</li>
 * <li>get-rewards: form username, password, recaptchaToken, accessToken, dataHash. A login has a
 * password and a non-empty recaptchaToken; a refresh has no password and the accessToken that a
 * login handed out. data {accessToken, customerFirstName, customerLastName, customerEmail,
 * customerCardId ("0" = no card), opcPackage (int, 0 = none), customerCardPointsBalance,
 * customerCardExpiryDate (dd/MM/yyyy, "" without card), customerCardExpiryPoints ("" when none)
 * (these are strings), filmsBookedAndRated, filmsBookedAndNotRated, otherRatedFilms ([film ids]),
 * transactions [{date (dd/MM/yyyy), description, points ("+120")}]}.</li>
 * <li>rate-a-film: form email, accessToken, rating (1-5 stars), filmMasterId; data {filmMasterId,
 * rating}; the rating shows in the member's get-rewards lists.</li>
 * <li>films-by-cinema/s/{siteId}/day/{yyyy-MM-dd}/groupBy/screen (one day) and
 * films-by-cinema/s/{siteId}/from/{yyyy-MM-dd}/groupBy/screen (advance: that day and all later
 * days); the date may also be a millisecond timestamp.</li>
 * <li>top-films, new-films, coming-soon-films, recommended-films (no apiKey): data [film] with the
 * film object of films-by-cinema plus releaseDate. Top: showing, best rated first. New: released in
 * the last 28 days, newest first. Soon: not yet showing, soonest first. Recommended: showing films
 * with a film offer, then those rated 3.5 stars or more, best rated first.</li>
 * <li>get-opc-barcode/cCardId/{id}: a PNG of bars computed from a member's card id.</li>
 * </ul>
 * Show times: status "available" or "soldout" (each day the last time of a cinema's first listed
 * film is sold out); performanceId is 15 digits: site(3) film(4) yyMMdd(6) slot(2).
 *
 * <p>{prefix}/android-3.7.1/booking_standard/booking-init: form performanceId, cinemaId, filmId,
 * email, password. Checks the show exists (today or later), isn't sold out, and the login. data
 * {bookingId (Base64 of "perf#cinema#film"), performanceId, cinemaId, filmId, filmTitle,
 * cinemaName, date, time, limitlessMessages (card holders only), bookingMessages}.
 *
 * <p>Any other path under a prefix (web pages, mobi booking pages, trailers) is a small HTML page;
 * /img/{kind}/{key}_{w}x{h}.png is a plain PNG in the colour the data file gives the item.
 */
public final class StubApiServer {

    static final int DAYS = 14;
    private static final String STATUS_PATH = "/stub-status";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("yyMMdd");
    private static final DateTimeFormatter UK_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static HttpServer server;
    private static ExecutorService pool;
    private static boolean external;
    private static volatile Map<String, Object> data;
    /** Ratings given through rate-a-film: username to film id to stars. */
    private static final Map<String, Map<Integer, Integer>> ratings = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private StubApiServer() {
    }

    public static synchronized void start() {
        if (server != null || external) return;
        int port = port();
        load();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-api-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.createContext("/", StubApiServer::handle);
            // The dispatcher thread takes the daemon flag of the thread that starts it, so the
            // server never keeps a finished JVM alive (main waits by itself).
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            if (!runningInstance(port)) throw new IllegalStateException("Port " + port + " is taken by something else", e);
            external = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
        external = false;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in API server on http://127.0.0.1:" + port() + "/{uk,ire,mobi-uk,mobi-ire}; Ctrl-C stops it");
        new CountDownLatch(1).await();
    }

    private static int port() {
        return Integer.getInteger("stub.port", 18080);
    }

    private static boolean runningInstance(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + STATUS_PATH).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("StubApiServer");
            }
        } catch (IOException e) {
            return false;
        }
    }

    private static void load() {
        if (data != null) return;
        try (InputStream in = StubApiServer.class.getResourceAsStream("/stubserver/stub-data.json")) {
            if (in == null) throw new IllegalStateException("stubserver/stub-data.json is not on the classpath");
            data = map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = form((query == null ? "" : query) + "&" + body);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            reply = route(ex.getRequestURI().getPath(), form, base);
        } catch (RuntimeException e) {
            reply = Reply.json(500, obj("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply route(String path, Map<String, String> form, String base) {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) seg.add(s);
        if (path.equals(STATUS_PATH)) return new Reply(200, "text/plain", "StubApiServer".getBytes(StandardCharsets.UTF_8));
        if (seg.size() == 3 && seg.get(0).equals("img")) return image(seg.get(1), seg.get(2));
        if (seg.isEmpty() || !Arrays.asList("uk", "ire", "mobi-uk", "mobi-ire").contains(seg.get(0))) return notFound(path);
        String country = seg.get(0).endsWith("ire") ? "ire" : "uk";
        if (seg.size() >= 4 && seg.get(1).startsWith("android-")) {
            List<String> rest = seg.subList(3, seg.size());
            String version = seg.get(1).substring("android-".length());
            Object answer = null;
            if (seg.get(2).equals("api")) answer = api(country, version, rest, form, base);
            else if (seg.get(2).equals("booking_standard") && rest.get(0).equals("booking-init")) answer = bookingInit(country, form);
            if (answer instanceof Reply) return (Reply) answer;
            if (answer != null) return Reply.json(200, answer);
            if (!seg.get(2).equals("webview")) return notFound(path);
        }
        return page(seg);
    }

    private static Reply notFound(String what) {
        return Reply.json(404, obj("error", "Not found: " + what));
    }

    private static Object api(String c, String version, List<String> rest, Map<String, String> form, String base) {
        String name = rest.get(0);
        try {
            switch (name) {
                case "update": {
                    Map<String, Object> u = map(data.get("update"));
                    if (compareVersions(str(u, "newVersion"), version) <= 0) return obj("config", obj("dataHash", sha1("null")));
                    return answer(u, form);
                }
                case "all-cinemas": {
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> s : cinemas(c)) {
                        out.add(obj("id", s.get("id"), "name", s.get("name"), "siteAddress1", s.get("siteAddress1"), "postCode", s.get("postCode"),
                                "latitude", s.get("latitude"), "longitude", s.get("longitude"), "isPremiere", num(s, "id") == 105,
                                "isLuxe", bool(s, "isLuxe"), "isVista", bool(s, "isVista")));
                    }
                    return answer(out, form);
                }
                case "all-current-active-films": {
                    List<Object> ids = new ArrayList<>();
                    for (Map<String, Object> f : activeFilms(c)) ids.add(f.get("id"));
                    return answer(obj("currentFilms", ids), form);
                }
                case "film-attributes":
                case "performance-attributes":
                    return answer(data.get(name.equals("film-attributes") ? "filmAttributes" : "performanceAttributes"), form);
                case "get-offers": {
                    List<Object> out = new ArrayList<>();
                    for (Object o : list(country(c).get("offers"))) {
                        Map<String, Object> m = map(o);
                        out.add(obj("offerId", m.get("offerId"), "offerTitle", m.get("offerTitle"), "offerText", m.get("offerText"),
                                "offerImage", base + "/img/promo/" + m.get("offerId") + "_460x260.png"));
                    }
                    return answer(out, form);
                }
                case "get-sales-banner": {
                    List<Object> out = new ArrayList<>();
                    List<Object> banners = list(country(c).get("banners"));
                    DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    for (int i = 0; i < banners.size(); i++) {
                        Map<String, Object> b = map(banners.get(i));
                        Map<String, Object> film = film(num(b, "filmMasterId"));
                        out.add(obj("validFromDate", today().plusDays(num(b, "fromDays")).format(f) + " 00:00",
                                "validToDate", today().plusDays(num(b, "toDays")).format(f) + " 23:59",
                                "filmMasterId", b.get("filmMasterId"), "trailerURL", trailerUrl(film, c, base),
                                "bannerURL", base + "/img/banner/" + c + "-" + i + "_640x240.png", "trackingEventName", b.get("trackingEventName")));
                    }
                    return answer(out, form);
                }
                case "get-rewards":
                    return rewards(form);
                case "rate-a-film":
                    return rateAFilm(form);
                case "get-opc-barcode":
                    return rest.size() == 3 && rest.get(1).equals("cCardId") ? barcode(rest.get(2)) : null;
                case "films-by-cinema":
                    return filmsByCinema(c, rest, form, base);
                case "film-times": {
                    if (rest.size() != 5 || !rest.get(1).equals("m") || !rest.get(3).equals("s")) return null;
                    Map<String, Object> film = activeFilm(c, Integer.parseInt(rest.get(2)));
                    Map<String, Object> site = cinema(c, Integer.parseInt(rest.get(4)));
                    if (film == null || site == null) return null;
                    List<Show> shows = new ArrayList<>();
                    for (int d = 0; d < DAYS; d++) {
                        for (Show s : shows(site, today().plusDays(d))) if (s.film == film) shows.add(s);
                    }
                    return answer(sectionsWithDays(shows), form);
                }
                case "film-details":
                case "film-details-with-cinemas": {
                    if (rest.size() != 3 || !rest.get(1).equals("m")) return null;
                    Map<String, Object> film = activeFilm(c, Integer.parseInt(rest.get(2)));
                    return film == null ? null : answer(filmDetails(film, c, base, name.endsWith("cinemas")), form);
                }
                case "top-films":
                case "new-films":
                case "coming-soon-films":
                case "recommended-films": {
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> f : whatsOn(c, name)) {
                        Map<String, Object> j = filmJson(f, c, base);
                        j.put("releaseDate", release(f).format(ISO));
                        out.add(j);
                    }
                    return answer(out, form);
                }
                default:
                    return null;
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static Map<String, Object> answer(Object dataBlock, Map<String, String> form) {
        String hash = sha1(Json.write(dataBlock));
        Map<String, Object> r = obj("config", obj("dataHash", hash));
        if (!hash.equals(form.get("dataHash"))) r.put("data", dataBlock);
        return r;
    }

    private static Map<String, Object> full(Object dataBlock) {
        return obj("config", obj("dataHash", sha1(Json.write(dataBlock))), "data", dataBlock);
    }

    private static Map<String, Object> error(String message) {
        return obj("config", obj("dataHash", ""), "data", obj("error", message));
    }

    // ---- films, cinemas and show times ----

    private static final class Show {
        final Map<String, Object> cinema;
        final Map<String, Object> film;
        final LocalDate day;
        final String time;
        final String section;
        final Map<String, Object> screen;
        final String filmAttributes;
        final String id;
        boolean soldOut;

        Show(Map<String, Object> cinema, Map<String, Object> film, LocalDate day, int slot, String time, String section,
             Map<String, Object> screen) {
            this.cinema = cinema;
            this.film = film;
            this.day = day;
            this.time = time;
            this.section = section;
            this.screen = screen;
            this.filmAttributes = slot == 0 ? str(film, "attributes") : "";
            this.id = String.format("%03d%04d%s%02d", num(cinema, "id"), num(film, "id"), day.format(YYMMDD), slot);
        }

        Map<String, Object> json() {
            return obj("performanceId", id, "performanceTime", time, "status", soldOut ? "soldout" : "available",
                    "screenName", str(screen, "name"), "attributes", str(screen, "attributes"), "filmAttributes", filmAttributes);
        }
    }

    /** The shows of a cinema on a day: each film it lists that is released by then, at its times. */
    private static List<Show> shows(Map<String, Object> cinema, LocalDate day) {
        List<Show> out = new ArrayList<>();
        List<Object> screens = list(cinema.get("screens"));
        int index = 0;
        for (Object id : list(cinema.get("films"))) {
            Map<String, Object> film = film(((Number) id).intValue());
            index++;
            if (film == null || release(film).isAfter(day)) continue;
            int slot = 0;
            int first = out.size();
            for (Object o : list(film.get("shows"))) {
                Map<String, Object> times = map(o);
                for (Object time : list(times.get("times"))) {
                    Map<String, Object> screen = map(screens.get((index + slot) % screens.size()));
                    String section = str(times, "section");
                    if (bool(screen, "dolby") && (section.equals("2D") || section.equals("3D"))) section = "DOLBY" + section;
                    out.add(new Show(cinema, film, day, slot++, time.toString(), section, screen));
                }
            }
            if (first == 0 && out.size() > 0) out.get(out.size() - 1).soldOut = true;
        }
        return out;
    }

    /** Show times of the film-times and advance form: sections, each with its days. */
    private static List<Object> sectionsWithDays(List<Show> shows) {
        Map<String, Map<LocalDate, List<Object>>> bySection = new LinkedHashMap<>();
        for (Show s : shows) {
            bySection.computeIfAbsent(s.section, k -> new LinkedHashMap<>()).computeIfAbsent(s.day, k -> new ArrayList<>()).add(s.json());
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Map<LocalDate, List<Object>>> e : bySection.entrySet()) {
            List<Object> days = new ArrayList<>();
            for (Map.Entry<LocalDate, List<Object>> d : e.getValue().entrySet()) {
                days.add(obj("date", d.getKey().format(ISO), "performances", d.getValue()));
            }
            out.add(obj("attribute", e.getKey(), "days", days));
        }
        return out;
    }

    private static Object filmsByCinema(String c, List<String> rest, Map<String, String> form, String base) {
        if (rest.size() != 7 || !rest.get(1).equals("s") || !rest.get(5).equals("groupBy") || !rest.get(6).equals("screen")) return null;
        Map<String, Object> cinema = cinema(c, Integer.parseInt(rest.get(2)));
        boolean oneDay = rest.get(3).equals("day");
        if (cinema == null || !(oneDay || rest.get(3).equals("from"))) return null;
        String v = rest.get(4);
        LocalDate from = v.matches("\\d{9,}")
                ? Instant.ofEpochMilli(Long.parseLong(v)).atZone(ZoneId.systemDefault()).toLocalDate() : LocalDate.parse(v, ISO);
        List<Show> shows = new ArrayList<>();
        for (int d = 0; d < DAYS; d++) {
            LocalDate day = today().plusDays(d);
            if (oneDay ? day.equals(from) : !day.isBefore(from)) shows.addAll(shows(cinema, day));
        }
        Set<String> groups = new LinkedHashSet<>();
        for (Object s : list(cinema.get("screens"))) groups.add(str(map(s), "group"));
        List<Object> out = new ArrayList<>();
        for (String group : groups) {
            Map<Map<String, Object>, List<Show>> byFilm = new LinkedHashMap<>();
            for (Show s : shows) {
                if (str(s.screen, "group").equals(group)) byFilm.computeIfAbsent(s.film, k -> new ArrayList<>()).add(s);
            }
            List<Object> pairs = new ArrayList<>();
            for (Map.Entry<Map<String, Object>, List<Show>> e : byFilm.entrySet()) {
                Object performances;
                if (oneDay) {
                    Map<String, List<Object>> bySection = new LinkedHashMap<>();
                    for (Show s : e.getValue()) bySection.computeIfAbsent(s.section, k -> new ArrayList<>()).add(s.json());
                    List<Object> sections = new ArrayList<>();
                    for (Map.Entry<String, List<Object>> s : bySection.entrySet()) {
                        sections.add(obj("attribute", s.getKey(), "performances", obj("showtimes", s.getValue())));
                    }
                    performances = List.of(obj("date", from.format(ISO), "days", sections));
                } else {
                    performances = sectionsWithDays(e.getValue());
                }
                pairs.add(obj("film", filmJson(e.getKey(), c, base), "performances", performances));
            }
            if (!pairs.isEmpty()) out.add(obj("screen", group, "filmsAndPerformances", pairs));
        }
        return answer(out, form);
    }

    private static Show findShow(String c, String performanceId) {
        if (performanceId == null || !performanceId.matches("\\d{15}")) return null;
        Map<String, Object> cinema = cinema(c, Integer.parseInt(performanceId.substring(0, 3)));
        LocalDate day = LocalDate.parse(performanceId.substring(7, 13), YYMMDD);
        if (cinema == null || day.isBefore(today()) || !day.isBefore(today().plusDays(DAYS))) return null;
        for (Show s : shows(cinema, day)) if (s.id.equals(performanceId)) return s;
        return null;
    }

    private static Map<String, Object> filmJson(Map<String, Object> f, String c, String base) {
        return obj("filmMasterId", f.get("id"), "title", f.get("title"), "descShort", f.get("descShort"), "genre", f.get("genre"),
                "certificate", str(map(f.get("cert")), c), "halfRating", f.get("halfRating"), "trailerUrl", trailerUrl(f, c, base),
                "poster220x320Url", base + "/img/poster/" + f.get("id") + "_220x320.png", "attributes", f.get("attributes"),
                "offers", filmOffers(f, base));
    }

    private static String trailerUrl(Map<String, Object> f, String c, String base) {
        return f != null && bool(f, "trailer") ? base + "/" + c + "/trailers/" + f.get("id") + ".html" : "null";
    }

    private static List<Object> filmOffers(Map<String, Object> f, String base) {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        List<Object> out = new ArrayList<>();
        for (Object o : list(f.get("offers"))) {
            Map<String, Object> m = map(o);
            Map<String, Object> images = new LinkedHashMap<>();
            for (String size : new String[] {"460x260", "300x170", "140x140"}) {
                images.put(size, base + "/img/offer/" + m.get("id") + "_" + size + ".png");
            }
            out.add(obj("id", m.get("id"), "title", m.get("title"), "teaser", m.get("teaser"), "text", m.get("text"), "terms", m.get("terms"),
                    "validFrom", today().plusDays(num(m, "fromDays")).format(day) + " 00:00:00",
                    "validTo", today().plusDays(num(m, "toDays")).format(day) + " 23:59:59",
                    "type", m.get("type"), "masterFilmId", f.get("id"), "images", images));
        }
        return out;
    }

    private static Map<String, Object> filmDetails(Map<String, Object> f, String c, String base, boolean withCinemas) {
        Map<String, Object> d = obj("filmMasterId", f.get("id"), "plot", f.get("plot"), "imageUrl", base + "/img/info/" + f.get("id") + "_460x260.png",
                "isRateable", release(f).isAfter(today()) ? 0 : 1, "country", f.get("country"), "runningTime", f.get("runningTime"),
                "customerAdvice", f.get("customerAdvice"), "casts", f.get("casts"), "director", f.get("director"), "offers", filmOffers(f, base));
        if (withCinemas) {
            List<Object> sites = new ArrayList<>();
            for (Map<String, Object> s : cinemas(c)) {
                boolean shows = false;
                for (int day = 0; day < DAYS && !shows; day++) {
                    for (Show show : shows(s, today().plusDays(day))) shows |= show.film == f;
                }
                if (shows) sites.add(s.get("id"));
            }
            d.put("sites", sites);
        }
        return d;
    }

    private static List<Map<String, Object>> whatsOn(String c, String list) {
        List<Map<String, Object>> out = new ArrayList<>();
        LocalDate today = today();
        for (Map<String, Object> f : activeFilms(c)) {
            boolean showing = !release(f).isAfter(today);
            boolean add;
            switch (list) {
                case "top-films": add = showing; break;
                case "new-films": add = showing && release(f).isAfter(today.minusDays(29)); break;
                case "coming-soon-films": add = !showing; break;
                default: add = showing && (!list(f.get("offers")).isEmpty() || num(f, "halfRating") >= 7);
            }
            if (add) out.add(f);
        }
        Comparator<Map<String, Object>> byRating = Comparator.comparingInt(f -> -num(f, "halfRating"));
        switch (list) {
            case "new-films": out.sort(Comparator.comparing(StubApiServer::release).reversed()); break;
            case "coming-soon-films": out.sort(Comparator.comparing(StubApiServer::release)); break;
            case "top-films": out.sort(byRating); break;
            default: out.sort(Comparator.<Map<String, Object>>comparingInt(f -> list(f.get("offers")).isEmpty() ? 1 : 0).thenComparing(byRating));
        }
        return out;
    }

    // ---- members ----

    private static Map<String, Object> member(String username) {
        for (Object o : list(data.get("members"))) {
            if (str(map(o), "username").equalsIgnoreCase(username == null ? "" : username.trim())) return map(o);
        }
        return null;
    }

    private static String token(Map<String, Object> m) {
        return sha1("token:" + str(m, "username") + ":" + str(m, "password")).substring(0, 32);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Object rewards(Map<String, String> form) {
        Map<String, Object> m = member(form.getOrDefault("username", form.get("email")));
        String password = form.get("password");
        if (!empty(password)) {
            if (empty(form.get("recaptchaToken"))) return error("The security check failed. Please try again.");
            if (m == null || !password.equals(str(m, "password"))) return error("Wrong username or password.");
        } else if (m == null || !token(m).equals(form.get("accessToken"))) {
            return error("Your session has expired. Please log in again.");
        }
        Map<Integer, Integer> rated = new HashMap<>();
        map(m.get("rated")).forEach((k, v) -> rated.put(Integer.valueOf(k), ((Number) v).intValue()));
        rated.putAll(ratings.getOrDefault(str(m, "username"), Map.of()));
        Set<Integer> booked = new TreeSet<>();
        for (Object id : list(m.get("booked"))) booked.add(((Number) id).intValue());
        List<Object> bookedRated = new ArrayList<>();
        List<Object> bookedNotRated = new ArrayList<>();
        List<Object> otherRated = new ArrayList<>();
        for (Integer id : booked) (rated.containsKey(id) ? bookedRated : bookedNotRated).add(id);
        for (Integer id : new TreeSet<>(rated.keySet())) if (!booked.contains(id)) otherRated.add(id);
        List<Object> transactions = new ArrayList<>();
        for (Object o : list(m.get("transactions"))) {
            Map<String, Object> t = map(o);
            transactions.add(obj("date", today().minusDays(num(t, "daysAgo")).format(UK_DATE), "description", t.get("description"), "points", t.get("points")));
        }
        boolean card = !str(m, "cardId").isEmpty();
        return answer(obj("accessToken", token(m), "customerFirstName", m.get("firstName"), "customerLastName", m.get("lastName"),
                "customerEmail", m.get("username"), "customerCardId", card ? str(m, "cardId") : "0", "opcPackage", m.get("opcPackage"),
                "customerCardPointsBalance", str(m, "points"),
                "customerCardExpiryDate", card ? LocalDate.of(today().getYear(), 12, 31).format(UK_DATE) : "",
                "customerCardExpiryPoints", num(m, "expiryPoints") > 0 ? str(m, "expiryPoints") : "",
                "filmsBookedAndRated", bookedRated, "filmsBookedAndNotRated", bookedNotRated, "otherRatedFilms", otherRated,
                "transactions", transactions), form);
    }

    private static Object rateAFilm(Map<String, String> form) {
        Map<String, Object> m = member(form.getOrDefault("email", form.get("username")));
        if (m == null || !token(m).equals(form.get("accessToken"))) return error("Please log in to rate films.");
        Map<String, Object> film = film(Integer.parseInt(form.getOrDefault("filmMasterId", "0")));
        int rating = Integer.parseInt(form.getOrDefault("rating", "0"));
        if (film == null) return error("This film is unknown.");
        if (rating < 1 || rating > 5) return error("A rating is one to five stars.");
        ratings.computeIfAbsent(str(m, "username"), k -> new ConcurrentHashMap<>()).put(num(film, "id"), rating);
        return full(obj("filmMasterId", film.get("id"), "rating", rating));
    }

    private static Object bookingInit(String c, Map<String, String> form) {
        Show show = findShow(c, form.get("performanceId"));
        String cinemaId = form.get("cinemaId");
        String filmId = form.get("filmId");
        if (show == null || (!empty(cinemaId) && !cinemaId.equals(str(show.cinema, "id")))
                || (!empty(filmId) && !filmId.equals(str(show.film, "id")))) {
            return error("This performance can't be found. Please choose another time.");
        }
        if (show.soldOut) return error("This performance is sold out.");
        Map<String, Object> m = member(form.getOrDefault("email", form.get("username")));
        if (m == null || !str(m, "password").equals(form.get("password"))) return error("Wrong email or password.");
        List<Object> messages = new ArrayList<>();
        messages.add(obj("description", "Your seats are held for 10 minutes while you book.", "detailDescription", null));
        if (show.section.contains("3D")) {
            messages.add(obj("description", "3D glasses are included.", "detailDescription", "Please hand them back after the film."));
        }
        if (bool(show.cinema, "isLuxe")) {
            messages.add(obj("description", "Luxe: food and drink are served at your seat.", "detailDescription", "Order from your seat up to 20 minutes into the film."));
        }
        if (!show.filmAttributes.isEmpty()) {
            messages.add(obj("description", "This is a special screening.", "detailDescription", "Film attributes: " + show.filmAttributes));
        }
        String ids = show.id + "#" + str(show.cinema, "id") + "#" + str(show.film, "id");
        Map<String, Object> d = obj("bookingId", Base64.getEncoder().encodeToString(ids.getBytes(StandardCharsets.UTF_8)),
                "performanceId", show.id, "cinemaId", show.cinema.get("id"), "filmId", show.film.get("id"),
                "filmTitle", show.film.get("title"), "cinemaName", show.cinema.get("name"), "date", show.day.format(ISO), "time", show.time);
        if (!str(m, "cardId").isEmpty()) {
            d.put("limitlessMessages", obj("header", "Premiere Club", "messages", List.of(obj("description",
                    "You earn 60 points per ticket with this booking.", "detailDescription", "Points go to card " + str(m, "cardId") + " after the show."))));
        }
        d.put("bookingMessages", obj("header", "Before you book", "messages", messages));
        return full(d);
    }

    // ---- images and pages ----

    private static Reply image(String kind, String file) {
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(.+)_(\\d{1,4})x(\\d{1,4})\\.png").matcher(file);
        String color = null;
        if (mt.matches()) {
            String key = mt.group(1);
            if (kind.equals("poster") || kind.equals("info")) {
                Map<String, Object> f = key.matches("\\d+") ? film(Integer.parseInt(key)) : null;
                color = f == null ? null : str(f, "color");
            } else if (kind.equals("offer")) {
                for (Map<String, Object> f : films()) {
                    for (Object o : list(f.get("offers"))) if (str(map(o), "id").equals(key)) color = str(map(o), "color");
                }
            } else if (kind.equals("promo") || kind.equals("banner")) {
                for (Object cn : map(data.get("countries")).keySet()) {
                    List<Object> items = list(country(cn.toString()).get(kind.equals("promo") ? "offers" : "banners"));
                    for (int i = 0; i < items.size(); i++) {
                        String k = kind.equals("promo") ? str(map(items.get(i)), "offerId") : cn + "-" + i;
                        if (k.equals(key)) color = str(map(items.get(i)), "color");
                    }
                }
            }
        }
        if (color == null) return notFound(kind + "/" + file);
        int w = Math.max(1, Math.min(1200, Integer.parseInt(mt.group(2))));
        int h = Math.max(1, Math.min(1200, Integer.parseInt(mt.group(3))));
        Color fill = Color.decode(color);
        return png(kind + "/" + file, w, h, (g, iw, ih) -> {
            g.setColor(fill);
            g.fillRect(0, 0, iw, ih);
        });
    }

    private static Object barcode(String cardId) {
        boolean known = false;
        for (Object o : list(data.get("members"))) known |= !cardId.isEmpty() && str(map(o), "cardId").equals(cardId);
        if (!known) return notFound("card " + cardId);
        // Start guard, then for each character two bars and two gaps, 1 or 2 units wide by its bits, then the end guard.
        List<Integer> widths = new ArrayList<>(List.of(1, 1, 1, 1));
        for (char ch : cardId.toCharArray()) {
            for (int bit = 0; bit < 4; bit++) widths.add(1 + ((ch >> bit) & 1));
        }
        widths.addAll(List.of(1, 1, 1));
        int unit = 3;
        int total = 20 + widths.stream().mapToInt(Integer::intValue).sum();
        return png("barcode/" + cardId, total * unit, 120, (g, iw, ih) -> {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, iw, ih);
            g.setColor(Color.BLACK);
            int x = 10 * unit;
            for (int i = 0; i < widths.size(); i++) {
                if (i % 2 == 0) g.fillRect(x, 10, widths.get(i) * unit, ih - 20);
                x += widths.get(i) * unit;
            }
        });
    }

    private interface Painter {
        void paint(Graphics2D g, int w, int h);
    }

    private static Reply png(String key, int w, int h, Painter painter) {
        byte[] bytes = images.computeIfAbsent(key + "@" + w + "x" + h, k -> {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            painter.paint(g, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        return new Reply(200, "image/png", bytes);
    }

    private static Reply page(List<String> seg) {
        String last = seg.size() > 1 ? seg.get(seg.size() - 1) : "home";
        String title = last.replaceAll("\\.html?$", "").replace('-', ' ');
        String text = "This is a stand-in page of the test server for /" + String.join("/", seg) + ".";
        int init = seg.indexOf("init");
        if (seg.contains("booking") && init >= 0 && init + 1 < seg.size()) {
            title = "booking";
            try {
                text = "Online booking for show, cinema and film " + new String(Base64.getMimeDecoder().decode(seg.get(init + 1)), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                text = "Online booking: the booking id can't be read.";
            }
        }
        title = title.isEmpty() ? "page" : Character.toUpperCase(title.charAt(0)) + title.substring(1);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- data access ----

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static LocalDate release(Map<String, Object> film) {
        return today().plusDays(num(film, "releaseInDays"));
    }

    private static Map<String, Object> country(String c) {
        return map(map(data.get("countries")).get(c));
    }

    private static List<Map<String, Object>> cinemas(String c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(country(c).get("cinemas"))) out.add(map(o));
        return out;
    }

    private static Map<String, Object> cinema(String c, int id) {
        for (Map<String, Object> s : cinemas(c)) if (num(s, "id") == id) return s;
        return null;
    }

    private static List<Map<String, Object>> films() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(data.get("films"))) out.add(map(o));
        return out;
    }

    private static Map<String, Object> film(int id) {
        for (Map<String, Object> f : films()) if (num(f, "id") == id) return f;
        return null;
    }

    /** The films some cinema of the country lists, in the data file's order. */
    private static List<Map<String, Object>> activeFilms(String c) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Map<String, Object> s : cinemas(c)) for (Object id : list(s.get("films"))) ids.add(((Number) id).intValue());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : films()) if (ids.contains(num(f, "id"))) out.add(f);
        return out;
    }

    private static Map<String, Object> activeFilm(String c, int id) {
        for (Map<String, Object> f : activeFilms(c)) if (num(f, "id") == id) return f;
        return null;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ---- small helpers ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    static int num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static boolean bool(Map<String, Object> m, String k) {
        return Boolean.TRUE.equals(m.get(k));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
