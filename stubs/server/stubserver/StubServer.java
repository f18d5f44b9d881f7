package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the check-in app's backend server, which can't be had here. It answers the calls
 * that ServerClient makes, on the JDK's HTTP server at 127.0.0.1, with the JSON shapes that the app
 * parses.
 *
 * <p>Stores, their products and employees come from a data file (see stores.json). The rest is live
 * state: check-ins join their store's queue, one lane per employee (or one lane for a store without
 * employees), in check-in order; each waits for the service minutes of the tickets ahead in its lane,
 * counted down by the clock. A ticket is invited when its turn comes and is gone (404) once served,
 * or once voided. Appointment stores book their opening hours in 15-minute slots. Reminders and
 * app-usage counts are kept in memory. Errors answer "message (status)" with that HTTP status.
 */
public final class StubServer {
    public static final Path DEFAULT_DATA = Path.of("stubs/server/stores.json");

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final int SLOT_MINUTES = 15;
    private static final int DAYS_AHEAD = 7;
    private static final double RADIUS_KM = 50;
    // CheckInState.CheckInStatus ordinals
    private static final int WAITING = 0, NEARBY = 1, INVITED = 3, VOIDED = 7;

    /** One check-in. employeeId is the requested (or, for an appointment, booked) employee; 0 = any. */
    public static final class Ticket {
        public final long id, storeId, employeeId, checkedInAt;
        public final List<Long> productIds;
        public final int minutes;
        /** Epoch millis of the booked appointment, or null for a walk-in. */
        public final Long appointmentTime;
        final boolean canMessage;
        boolean voided, arrived;
        long start; // when the ticket's turn comes, worked out by schedule()

        Ticket(long id, long storeId, long employeeId, List<Long> productIds, int minutes, long checkedInAt,
               Long appointmentTime, boolean canMessage) {
            this.id = id;
            this.storeId = storeId;
            this.employeeId = employeeId;
            this.productIds = productIds;
            this.minutes = minutes;
            this.checkedInAt = checkedInAt;
            this.appointmentTime = appointmentTime;
            this.canMessage = canMessage;
        }

        public boolean arrived() {
            return arrived;
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Map<String, Object> info;
    private final Map<Long, Map<String, Object>> stores = new LinkedHashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final Map<Long, Map<String, Object>> reminders = new HashMap<>();
    private final Map<String, Integer> appUsage = new HashMap<>();
    private long nextTicketId = 9001, nextReminderId = 501, clockOffset;

    @SuppressWarnings("unchecked")
    private StubServer(int port, Path dataFile) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(Files.readString(dataFile));
        info = (Map<String, Object>) data.get("info");
        long now = now();
        for (Map<String, Object> store : list(data, "stores")) {
            stores.put(id(store), store);
            // Guests who are already waiting when the server starts, each for the primary service.
            Map<String, Object> primary = primaryProduct(store);
            for (long i = num(store.getOrDefault("waitingGuests", 0L)); i > 0; i--) {
                tickets.add(new Ticket(nextTicketId++, id(store), 0, List.of(id(primary)),
                        (int) num(primary.get("minutes")), now, null, false));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts serving on 127.0.0.1 at the port (0 = any free one), with the stores in dataFile. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        return new StubServer(port, dataFile);
    }

    /** Usage: StubServer [port] [data file]. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Path.of(args[1]) : DEFAULT_DATA);
        System.out.println("Server stand-in listening at " + server.baseUrl());
    }

    /** No trailing slash: ServerClient appends paths that start with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The store's tickets that are still waiting or being served, in queue order. */
    public synchronized List<Ticket> queue(long storeId) {
        schedule(store(storeId));
        long now = now();
        return tickets.stream().filter(t -> t.storeId == storeId && isLive(t, now)).toList();
    }

    /** A kept reminder in the shape the server answers, or null. */
    public synchronized Map<String, Object> reminder(long id) {
        return reminders.get(id);
    }

    public synchronized int appUsage(String category) {
        return appUsage.getOrDefault(category, 0);
    }

    /** Moves the server's clock on, so that waits fall and turns come without real waiting. */
    public synchronized void advanceClock(Duration by) {
        clockOffset += by.toMillis();
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            String route = exchange.getRequestMethod() + " " + path.replaceAll("/\\d+/", "/{id}/");
            String id = path.replaceAll("^\\D*(\\d*).*$", "$1");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object reply;
            synchronized (this) {
                reply = route(route, id.isEmpty() ? 0 : Long.parseLong(id), query, text);
            }
            body = Json.write(reply);
        } catch (Failure f) {
            status = f.status;
            body = f.getMessage() + " (" + status + ")";
        } catch (IllegalArgumentException | ClassCastException e) {
            status = 400;
            body = "Bad request: " + e.getMessage() + " (400)";
        } catch (RuntimeException e) {
            status = 500;
            body = "Server error: " + e + " (500)";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String route, long id, Map<String, String> q, String body) {
        long now = now();
        switch (route) {
            case "GET /store/info/public": {
                Map<String, Object> out = new LinkedHashMap<>();
                for (String category : param(q, "category").split(",")) out.put(category, info);
                return out;
            }
            case "GET /store/public":
                return nearbyStores(Double.parseDouble(param(q, "lat")), Double.parseDouble(param(q, "lng")),
                        q.getOrDefault("services", ""), now);
            case "GET /product/public":
                return list(store(Long.parseLong(param(q, "store"))), "products").stream()
                        .map(p -> publicCopy(p, "minutes")).toList();
            case "GET /emp/public": {
                Map<String, Object> store = store(Long.parseLong(param(q, "store")));
                return list(store, "employees").stream().map(e -> publicEmployee(store, e, now)).toList();
            }
            case "GET /store/{id}/employeeWaitTimes/public":
                return employeeWaits(store(id), now);
            case "GET /wait/{id}/public": {
                Map<String, Object> store = store(id), out = new LinkedHashMap<>();
                out.put("wait", storeWait(store, now));
                Long next = appointmentBased(store) ? nextSlot(store, 0, List.of(), now) : null;
                if (next != null) out.put("appt", format(next));
                return out;
            }
            case "POST /store/{id}/availabletimes/public": {
                Map<String, Object> store = store(id);
                long emp = q.containsKey("emp") ? Long.parseLong(q.get("emp")) : 0;
                return freeSlots(store, emp, ids(Json.parse(body)), now, false).stream().map(StubServer::format).toList();
            }
            case "PUT /invoice/public":
                return checkIn(store(Long.parseLong(param(q, "store"))), asMap(Json.parse(body)), now);
            case "GET /invoice/{id}/wait/public":
                return ticketStatus(liveTicket(id, now), now);
            case "POST /invoice/{id}/nearby/public": {
                Ticket t = liveTicket(id, now);
                t.arrived = true;
                return ticketStatus(t, now);
            }
            case "GET /invoice/{id}/void/public": {
                Ticket t = liveTicket(id, now);
                Map<String, Object> out = ticketStatus(t, now);
                t.voided = true;
                out.put("objectId", objectId(t.id));
                out.put("status", VOIDED);
                return out;
            }
            case "POST /appusage/inc/public":
                appUsage.merge(param(q, "category"), 1, Integer::sum);
                return Map.of();
            case "POST /customer/alert/public": {
                Map<String, Object> in = asMap(Json.parse(body)), reminder = new LinkedHashMap<>();
                reminder.put("objectId", objectId(nextReminderId));
                reminder.put("name", required(in, "namePlain"));
                reminder.put("alertMask", num(required(in, "alertMask")));
                reminder.put("alertThresholdMinutes", num(required(in, "alertThresholdMinutes")));
                reminders.put(nextReminderId++, reminder);
                return reminder;
            }
            case "POST /customer/{id}/alert/public":
                return reminder(id, asMap(Json.parse(body)));
            case "PATCH /customer/{id}/alert/public": {
                Map<String, Object> in = asMap(Json.parse(body)), reminder = reminder(id, in);
                for (String key : List.of("alertMask", "alertThresholdMinutes")) {
                    if (in.get(key) != null) reminder.put(key, num(in.get(key)));
                }
                return reminder;
            }
            default:
                throw new Failure(404, "No such call: " + route);
        }
    }

    // ---- stores

    /** The stores near the point, nearest first; with a service named, only those with a product of that name. */
    private List<Map<String, Object>> nearbyStores(double lat, double lng, String service, long now) {
        record Near(double km, Map<String, Object> store) {}
        List<Near> near = new ArrayList<>();
        for (Map<String, Object> store : stores.values()) {
            if (!service.isEmpty()
                    && list(store, "products").stream().noneMatch(p -> service.equalsIgnoreCase((String) p.get("name")))) continue;
            double km = distanceKm(lat, lng, dbl(store.get("latitude")), dbl(store.get("longitude")));
            if (km <= RADIUS_KM) near.add(new Near(km, store));
        }
        near.sort((a, b) -> Double.compare(a.km, b.km));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Near n : near) {
            Map<String, Object> store = publicCopy(n.store, "products", "employees", "waitingGuests");
            store.put("currentEstimatedWaitTime", storeWait(n.store, now));
            store.put("proximity", String.format(Locale.US, "%.1f km", n.km));
            Long next = appointmentBased(n.store) ? nextSlot(n.store, 0, List.of(), now) : null;
            if (next != null) store.put("nextAppointmentTime", format(next));
            out.add(store);
        }
        return out;
    }

    /** Minutes until a new guest's turn, or -2 (closed): walk-ins when the store is shut, appointments when none is free. */
    private int storeWait(Map<String, Object> store, long now) {
        if (appointmentBased(store)) {
            Long next = nextSlot(store, 0, List.of(), now);
            return next == null ? -2 : minutesUntil(next, now);
        }
        if (!isOpen(store, now)) return -2;
        return minutesUntil(schedule(store).values().stream().min(Long::compare).orElse(now), now);
    }

    private Map<String, Integer> employeeWaits(Map<String, Object> store, long now) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Map<Long, Long> lanes = appointmentBased(store) ? Map.of() : schedule(store);
        for (Map<String, Object> e : list(store, "employees")) {
            Long free = appointmentBased(store) ? nextSlot(store, id(e), List.of(), now) : lanes.get(id(e));
            out.put(String.valueOf(id(e)), free == null ? -1 : minutesUntil(free, now));
        }
        return out;
    }

    private Map<String, Object> publicEmployee(Map<String, Object> store, Map<String, Object> employee, long now) {
        Map<String, Object> out = publicCopy(employee);
        out.put("active", true);
        out.put("deleted", false);
        out.put("checkedIn", true);
        out.putIfAbsent("productIds", List.of());
        Long next = appointmentBased(store) ? nextSlot(store, id(employee), List.of(), now) : null;
        if (next != null) out.put("nextAppointmentTime", format(next));
        return out;
    }

    // ---- check-ins

    private Map<String, Object> checkIn(Map<String, Object> store, Map<String, Object> in, long now) {
        if (!appointmentBased(store) && !isOpen(store, now)) throw new Failure(409, store.get("name") + " is closed");
        if (Boolean.TRUE.equals(store.get("useCustomFields"))) {
            for (Map<String, Object> field : list(store, "storeFormFields")) {
                Map<String, Object> form = asMap(field.get("formField"));
                Object value = in.get(field.get("name"));
                if (Boolean.TRUE.equals(form.get("required")) && (value == null || value.toString().isBlank())) {
                    throw new Failure(400, form.getOrDefault("label", field.get("name")) + " is required");
                }
            }
        }
        List<Long> products = in.get("products") == null ? new ArrayList<>() : ids(in.get("products"));
        if (products.isEmpty()) products.add(id(primaryProduct(store)));
        int minutes = 0;
        for (long productId : products) minutes += (int) num(product(store, productId).get("minutes"));
        long employee = in.get("requestedEmployee") == null ? 0 : num(in.get("requestedEmployee"));
        if (employee > 0) employee(store, employee);
        Long appointment = null;
        if (appointmentBased(store)) {
            if (!(in.get("appointmentTime") instanceof String time)) throw new Failure(400, "Please choose an appointment time");
            try {
                appointment = LocalDateTime.parse(time, DATE_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                throw new Failure(400, "Bad appointment time " + time);
            }
            Long booked = appointment < now || !withinHours(store, appointment, minutes) ? null
                    : freeEmployee(store, employee, products, appointment, appointment + minutes * 60_000L);
            if (booked == null) throw new Failure(409, "That appointment time is no longer available");
            employee = booked;
        }
        Object token = in.get("androidDeviceToken");
        Ticket t = new Ticket(nextTicketId++, id(store), employee, List.copyOf(products), minutes, now, appointment,
                token instanceof String s && !s.isEmpty());
        tickets.add(t);
        schedule(store);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("objectId", objectId(t.id));
        out.put("estimatedWaitMinutes", minutesUntil(t.start, now));
        if (appointment != null) out.put("appointmentTime", format(appointment));
        if (employee > 0) out.put("requestedEmployee", publicEmployee(store, employee(store, employee), now));
        return out;
    }

    private Ticket liveTicket(long id, long now) {
        for (Ticket t : tickets) {
            if (t.id == id) {
                schedule(store(t.storeId));
                if (isLive(t, now)) return t;
            }
        }
        throw new Failure(404, "Ticket not found");
    }

    private Map<String, Object> ticketStatus(Ticket t, long now) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("wait", minutesUntil(t.start, now));
        out.put("status", now >= t.start ? INVITED : t.arrived ? NEARBY : WAITING);
        out.put("canMessage", t.canMessage);
        return out;
    }

    private static boolean isLive(Ticket t, long now) {
        return !t.voided && now < t.start + t.minutes * 60_000L;
    }

    /**
     * Works out when each of the store's tickets gets its turn and returns when each lane is next free.
     * Walk-ins take their employee's lane, or the first free lane whose employee offers their services;
     * appointments start at their time.
     */
    private Map<Long, Long> schedule(Map<String, Object> store) {
        Map<Long, Long> freeAt = new LinkedHashMap<>();
        for (Map<String, Object> e : list(store, "employees")) freeAt.put(id(e), 0L);
        if (freeAt.isEmpty()) freeAt.put(0L, 0L);
        for (Ticket t : tickets) {
            if (t.storeId != id(store) || t.voided) continue;
            if (t.appointmentTime != null) {
                t.start = t.appointmentTime;
                continue;
            }
            Long lane = freeAt.containsKey(t.employeeId) ? t.employeeId : null;
            for (long l : freeAt.keySet()) {
                if (t.employeeId == 0 && offers(store, l, t.productIds) && (lane == null || freeAt.get(l) < freeAt.get(lane))) lane = l;
            }
            if (lane == null) lane = freeAt.keySet().iterator().next();
            t.start = Math.max(t.checkedInAt, freeAt.get(lane));
            freeAt.put(lane, t.start + t.minutes * 60_000L);
        }
        return freeAt;
    }

    // ---- opening hours and appointment slots

    private Long nextSlot(Map<String, Object> store, long employee, List<Long> products, long now) {
        List<Long> slots = freeSlots(store, employee, products, now, true);
        return slots.isEmpty() ? null : slots.get(0);
    }

    /** The free slot start times on the first day (from today, up to a week on) that has any. */
    private List<Long> freeSlots(Map<String, Object> store, long employee, List<Long> products, long now, boolean firstOnly) {
        List<Long> chosen = products.isEmpty() ? List.of(id(primaryProduct(store))) : products;
        long length = 0;
        for (long productId : chosen) length += num(product(store, productId).get("minutes")) * 60_000L;
        List<Long> slots = new ArrayList<>();
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault());
        for (int day = 0; day < DAYS_AHEAD && slots.isEmpty(); day++) {
            LocalDate date = today.plusDays(day);
            Map<String, Object> hours = hoursOn(store, date);
            LocalTime open = LocalTime.parse((String) hours.get("openTime"));
            LocalTime close = LocalTime.parse((String) hours.get("closeTime"));
            long end = millis(date.atTime(close));
            for (long s = millis(date.atTime(open)); s + length <= end; s += SLOT_MINUTES * 60_000L) {
                if (s >= now && freeEmployee(store, employee, chosen, s, s + length) != null) {
                    slots.add(s);
                    if (firstOnly) return slots;
                }
            }
        }
        return slots;
    }

    /** An employee (the given one, or any who offers the services; 0 if the store has none) free for the whole time, or null. */
    private Long freeEmployee(Map<String, Object> store, long employee, List<Long> products, long start, long end) {
        List<Long> candidates = new ArrayList<>();
        for (Map<String, Object> e : list(store, "employees")) {
            if ((employee <= 0 || id(e) == employee) && offers(store, id(e), products)) candidates.add(id(e));
        }
        if (list(store, "employees").isEmpty()) candidates.add(0L);
        for (long candidate : candidates) {
            boolean free = tickets.stream().noneMatch(t -> t.storeId == id(store) && !t.voided && t.appointmentTime != null
                    && t.employeeId == candidate && t.appointmentTime < end && start < t.appointmentTime + t.minutes * 60_000L);
            if (free) return candidate;
        }
        return null;
    }

    private boolean offers(Map<String, Object> store, long employee, List<Long> products) {
        if (employee == 0) return true;
        List<Long> offered = ids(employee(store, employee).getOrDefault("productIds", List.of()));
        return offered.isEmpty() || offered.containsAll(products);
    }

    private boolean isOpen(Map<String, Object> store, long now) {
        return withinHours(store, now, 0);
    }

    /** Whether [start, start + minutes] lies within the opening hours of start's day (open == close: closed all day). */
    private boolean withinHours(Map<String, Object> store, long start, int minutes) {
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());
        Map<String, Object> hours = hoursOn(store, time.toLocalDate());
        LocalTime open = LocalTime.parse((String) hours.get("openTime"));
        LocalTime close = LocalTime.parse((String) hours.get("closeTime"));
        LocalTime end = time.toLocalTime().plusMinutes(minutes);
        return open.isBefore(close) && !time.toLocalTime().isBefore(open) && !end.isAfter(close)
                && !end.isBefore(time.toLocalTime());
    }

    private Map<String, Object> hoursOn(Map<String, Object> store, LocalDate date) {
        for (Map<String, Object> h : list(store, "hours")) {
            if (num(h.get("dayOfWeek")) == date.getDayOfWeek().getValue()) return h;
        }
        throw new IllegalStateException("No hours for " + date.getDayOfWeek() + " at store " + id(store));
    }

    // ---- lookups and small helpers

    private Map<String, Object> store(long id) {
        Map<String, Object> store = stores.get(id);
        if (store == null) throw new Failure(404, "Store not found");
        return store;
    }

    private static Map<String, Object> product(Map<String, Object> store, long id) {
        return list(store, "products").stream().filter(p -> id(p) == id).findFirst()
                .orElseThrow(() -> new Failure(400, "Unknown service " + id));
    }

    private static Map<String, Object> employee(Map<String, Object> store, long id) {
        return list(store, "employees").stream().filter(e -> id(e) == id).findFirst()
                .orElseThrow(() -> new Failure(400, "Unknown provider " + id));
    }

    private static Map<String, Object> primaryProduct(Map<String, Object> store) {
        List<Map<String, Object>> products = list(store, "products");
        return products.stream().filter(p -> Boolean.TRUE.equals(p.get("primary"))).findFirst().orElse(products.get(0));
    }

    private Map<String, Object> reminder(long id, Map<String, Object> in) {
        Map<String, Object> reminder = reminders.get(id);
        if (reminder == null || !reminder.get("name").equals(in.get("namePlain"))) throw new Failure(404, "Reminder not found");
        return reminder;
    }

    private static boolean appointmentBased(Map<String, Object> store) {
        return Boolean.TRUE.equals(store.get("appointmentBased"));
    }

    /** The data-file entry without its server-only keys, with its id as objectId.idSnapshot.id. */
    private static Map<String, Object> publicCopy(Map<String, Object> source, String... serverOnly) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("objectId", objectId(id(source)));
        source.forEach((key, value) -> {
            if (!key.equals("id") && !List.of(serverOnly).contains(key)) out.put(key, value);
        });
        return out;
    }

    private static Map<String, Object> objectId(long id) {
        return Map.of("idSnapshot", Map.of("id", id));
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static int minutesUntil(long time, long now) {
        return (int) Math.max(0, (time - now + 59_999) / 60_000);
    }

    private static long millis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String format(long millis) {
        return DATE_TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String param(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) throw new Failure(400, "Missing " + name);
        return value;
    }

    private static Object required(Map<String, Object> in, String key) {
        if (in.get(key) == null) throw new Failure(400, "Missing " + key);
        return in.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) map.getOrDefault(key, List.of());
    }

    private static List<Long> ids(Object array) {
        List<Long> out = new ArrayList<>();
        for (Object o : (List<?>) array) out.add(num(o));
        return out;
    }

    private static long id(Map<String, Object> entry) {
        return num(entry.get("id"));
    }

    private static long num(Object value) {
        return ((Number) value).longValue();
    }

    private static double dbl(Object value) {
        return ((Number) value).doubleValue();
    }
}
