/*
 * A stand-in of the app's REST service: the /api/v1/ endpoints that com.valmetix.api.ValmetixApi names
 * and the app calls, small and in memory, for the tests and the README's start command. It listens on
 * 127.0.0.1 at a port chosen at start. Seed data (organisations, geofences, broadcasts) is read from
 * stubs/data on the class path; every answer is computed from the seed and from what it was sent.
 */
package com.valmetix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    private static final String API = "/api/v1/";
    private static final String IAP = "private/iap/ProfessionalMonitoring/";
    /** Geofences within this distance of the asked point are "near" it. */
    private static final double NEAR_KM = 25;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /** Profile fields that a profile update leaves alone. */
    private static final Set<String> KEPT = new HashSet<String>(Arrays.asList(
            "uuid", "password", "confirm_password", "photo", "photo_url", "photo_version", "organization_uuid", "organization_name"));

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private static final Gson GSON = new Gson();

    private final Set<String> csrfTokens = new HashSet<String>();
    private final List<String> calls = new ArrayList<String>();
    private final List<String> tokensUsed = new ArrayList<String>();
    private final Map<String, String> sessions = new HashMap<String, String>();          // session id -> user uuid
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>(); // user uuid -> account
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();              // user uuid -> jpeg
    private final Map<String, JsonObject> subscriptions = new HashMap<String, JsonObject>(); // user uuid -> state
    private final List<JsonObject> devices = new ArrayList<JsonObject>();
    private final List<JsonObject> contacts = new ArrayList<JsonObject>();
    private final List<JsonObject> timers = new ArrayList<JsonObject>();
    private final List<JsonObject> incidents = new ArrayList<JsonObject>();
    private final List<JsonObject> tips = new ArrayList<JsonObject>();
    private final List<String> passwordResets = new ArrayList<String>();
    private final JsonArray organizations = seed("organizations.json");
    private final JsonArray geofences = seed("geofences.json");
    private final JsonArray broadcasts = seed("broadcasts.json");

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.setExecutor(pool);
    }

    /** Starts a new, empty service on a free loopback port. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/api/v1/", the value for ValmetixApi.BASE_URL. */
    public String baseUrl() {
        return root() + "api/v1/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- what the service holds, for tests (copies) ----

    /** The account with this email (any case): the registration fields, uuid, password, organization_uuid/_name; or null. */
    public synchronized JsonObject user(String email) {
        JsonObject user = userByEmail(email);
        return user == null ? null : user.deepCopy();
    }

    /** The photo bytes last sent for this user, or null. */
    public synchronized byte[] photo(String userUuid) {
        return photos.get(userUuid);
    }

    /** The user's devices as posted, with uuid. */
    public synchronized List<JsonObject> devices(String userUuid) {
        return owned(devices, userUuid);
    }

    /** The user's contacts, deactivated ones included (is_active false). */
    public synchronized List<JsonObject> contacts(String userUuid) {
        return owned(contacts, userUuid);
    }

    /** The user's incidents as posted and updated, each with "media" [{number, mime_type, size}] and "locations". */
    public synchronized List<JsonObject> incidents(String userUuid) {
        return owned(incidents, userUuid);
    }

    /** The user's timers as posted and updated (status, expiration), each with "locations". */
    public synchronized List<JsonObject> timers(String userUuid) {
        return owned(timers, userUuid);
    }

    /** Every tip received, as posted, with uuid and owner. */
    public synchronized List<JsonObject> tips() {
        return owned(tips, null);
    }

    /** {subscribed, expiration, store} for this user. */
    public synchronized JsonObject subscription(String userUuid) {
        return subscriptionOf(userUuid).deepCopy();
    }

    /** The emails that asked for a password reset, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(passwordResets);
    }

    /** "VERB /api/v1/path" of every call that passed the CSRF check (session_init not included), in order. */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** The CSRF token that each of calls() carried, in the same order. */
    public synchronized List<String> tokensUsed() {
        return new ArrayList<String>(tokensUsed);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange);
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            reply = message(500, e.toString());
        }
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(Req req) {
        if (req.method.equals("GET") && req.path.startsWith("/media/")) {   // photo_url: /media/<user uuid>/<version>.jpg
            byte[] jpeg = photos.get(req.path.split("/")[2]);
            if (jpeg == null) {
                return message(404, "Not found.");
            }
            return new Reply(200, jpeg, "image/jpeg");
        }
        if (!req.path.startsWith(API)) {
            return message(404, "Not found.");
        }
        if (at(req, "GET", "session_init/") != null) {
            String token = newId();
            csrfTokens.add(token);
            return json(200, obj("csrf_token", token));
        }
        String token = req.cookies.get("csrftoken");
        if (token == null || !token.equals(req.csrfHeader) || !csrfTokens.contains(token)) {
            return message(403, "CSRF Failed: CSRF token missing or incorrect.");
        }
        calls.add(req.method + " " + req.path);
        tokensUsed.add(token);

        if (at(req, "POST", "register/") != null) {
            return register(req);
        }
        if (at(req, "POST", "login/") != null) {
            return login(req);
        }
        if (at(req, "PUT", "forgot_password/") != null) {
            return forgotPassword(req);
        }
        JsonObject user = users.get(sessions.get(req.cookies.get("sessionid")));
        if (user == null) {   // 403, as a session-authenticated REST service answers (it names no WWW-Authenticate scheme)
            return message(403, "Authentication credentials were not provided.");
        }
        String me = str(user, "uuid");
        String id;
        if ((id = at(req, null, "(?:user|password_reset)/([^/]+)/")) != null && !id.equals(me)) {
            return message(403, "This is another user's account.");
        }
        if (at(req, "GET", "user/[^/]+/") != null) {
            return json(200, publicUser(user));
        }
        if (at(req, "PUT", "user/[^/]+/") != null) {
            return updateProfile(user, req);
        }
        if (at(req, "POST", "password_reset/[^/]+/") != null) {
            return changePassword(user, req);
        }
        if (at(req, "POST", "user_device/") != null) {
            return json(201, add(devices, req.json(), me));
        }
        if (at(req, "GET", "contact/") != null) {
            JsonArray list = new JsonArray();
            for (JsonObject contact : contacts) {
                if (me.equals(str(contact, "owner")) && contact.get("is_active").getAsBoolean()) {
                    list.add(contact);
                }
            }
            return json(200, obj("results", list));
        }
        if (at(req, "POST", "contact/") != null) {
            JsonObject contact = req.json();
            contact.addProperty("is_active", true);
            String invalid = contactErrors(contact);
            return invalid != null ? message(400, invalid) : json(201, add(contacts, contact, me));
        }
        if ((id = at(req, "PUT", "contact/([^/]+)/")) != null) {   // also deactivates: is_active false
            JsonObject contact = find(contacts, id, me);
            if (contact == null) {
                return message(404, "No such contact.");
            }
            JsonObject changed = contact.deepCopy();
            merge(changed, req.json());
            String invalid = contactErrors(changed);
            merge(invalid == null ? contact : changed, changed);
            return invalid != null ? message(400, invalid) : json(200, contact);
        }
        if ((id = at(req, "GET", "org_by_pro_code/([^/]+)/?")) != null) {
            for (JsonElement org : organizations) {
                if (id.equalsIgnoreCase(str(org.getAsJsonObject(), "pro_code"))) {
                    return json(200, orgView(org.getAsJsonObject()));
                }
            }
            return message(404, "No organization has the pro code " + id + ".");
        }
        if ((id = at(req, "GET", "org_autocomplete/([^/]+)/")) != null) {
            JsonArray found = new JsonArray();
            for (JsonElement org : organizations) {
                JsonObject o = org.getAsJsonObject();
                if (str(o, "type").equals("university") && str(o, "name").toLowerCase(Locale.US).contains(id.toLowerCase(Locale.US))) {
                    found.add(orgView(o));
                }
            }
            return json(200, obj("collection", found));
        }
        if ((id = at(req, "PUT", "org_affiliate/([^/]+)/")) != null) {
            return affiliate(user, id, req.json());
        }
        if ((id = at(req, "PUT", "org_unaffiliate/([^/]+)/")) != null) {
            if (!id.equals(str(user, "organization_uuid"))) {
                return message(400, "You are not affiliated with this organization.");
            }
            String name = str(user, "organization_name");
            user.remove("organization_uuid");
            user.remove("organization_name");
            return message(200, "You are no longer affiliated with " + name + ".");
        }
        if (at(req, "POST", "timer/") != null) {
            JsonObject timer = req.json();
            timer.addProperty("status", "Active");
            timer.addProperty("created", time(System.currentTimeMillis()));
            timer.addProperty("expiration", time(System.currentTimeMillis() + 60000L * timer.get("minutes").getAsLong()));
            timer.add("locations", new JsonArray());
            return json(201, add(timers, timer, me));
        }
        if (at(req, "POST", "timer/location/") != null) {
            return location(timers, "timer_uuid", req.json(), me);
        }
        if ((id = at(req, "PUT", "timer/([^/]+)/")) != null) {
            return item(timers, id, me, req);
        }
        if (at(req, "GET", IAP) != null) {
            return json(200, subscriptionOf(me));
        }
        if (at(req, "POST", IAP) != null) {
            return validatePurchase(me, req.json());
        }
        if (at(req, "DELETE", IAP) != null) {
            return unsubscribe(me);
        }
        if (at(req, "GET", "history/") != null) {
            return history(me);
        }
        if (at(req, "GET", "geofences_by_user/") != null) {
            double lat = Double.parseDouble(req.query.get("lat"));
            double lng = Double.parseDouble(req.query.get("lng"));
            JsonArray near = new JsonArray();
            for (JsonElement fence : geofences) {
                JsonObject f = fence.getAsJsonObject();
                if (km(lat, lng, f.get("lat").getAsDouble(), f.get("lng").getAsDouble()) <= NEAR_KM) {
                    near.add(f);
                }
            }
            return json(200, obj("geofences", near));
        }
        if (at(req, "POST", "tip/") != null) {
            return tip(req.json(), me);
        }
        if (at(req, "POST", "incident/") != null) {
            JsonObject incident = add(incidents, req.json(), me);
            incident.addProperty("type", "incident");
            incident.addProperty("status", "Active");
            incident.addProperty("created", time(System.currentTimeMillis()));
            incident.addProperty("browsable_url", root() + "incident/" + str(incident, "uuid") + "/");
            incident.add("media", new JsonArray());
            incident.add("locations", new JsonArray());
            return json(201, incident);
        }
        if ((id = at(req, "GET", "incident/([^/]+)/")) != null || (id = at(req, "PUT", "incident/([^/]+)/")) != null) {
            return item(incidents, id, me, req);
        }
        if (at(req, "POST", "incident_media/") != null) {
            return media(req, me);
        }
        if (at(req, "POST", "incident_location/") != null) {
            return location(incidents, "incident_uuid", req.json(), me);
        }
        return message(404, "Not found.");
    }

    // ---- endpoints ----

    private Reply register(Req req) {
        Map<String, Part> form = multipart(req);
        JsonObject user = new JsonObject();
        for (Part part : form.values()) {
            if (part.filename == null) {
                user.addProperty(part.name, part.text());
            }
        }
        Map<String, String> errors = accountErrors(user, null);
        if (str(user, "password").isEmpty()) {
            errors.put("password", "This field is required.");
        } else if (!str(user, "password").equals(str(user, "confirm_password"))) {
            errors.put("confirm_password", "The passwords do not match.");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        user.remove("confirm_password");
        String uuid = newUuid();
        user.addProperty("uuid", uuid);
        users.put(uuid, user);
        keepPhoto(user, form.get("photo"));
        Reply reply = json(201, publicUser(user));
        reply.cookie = newSession(uuid);
        return reply;
    }

    private Reply login(Req req) {
        JsonObject body = req.json();
        JsonObject user = userByEmail(str(body, "email"));
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            return message(400, "Unable to sign in with the email and password provided.");
        }
        Reply reply = json(200, obj("user_uuid", str(user, "uuid")));
        reply.cookie = newSession(str(user, "uuid"));
        return reply;
    }

    private Reply forgotPassword(Req req) {
        String email = str(req.json(), "email");
        if (userByEmail(email) == null) {
            return message(404, "No account is registered with " + email + ".");
        }
        passwordResets.add(email);
        return message(200, "Instructions to reset your password have been sent to " + email + ".");
    }

    private Reply updateProfile(JsonObject user, Req req) {
        Map<String, Part> form = multipart(req);
        JsonObject changed = user.deepCopy();
        for (Part part : form.values()) {
            if (part.filename == null && !KEPT.contains(part.name)) {
                changed.addProperty(part.name, part.text());
            }
        }
        Map<String, String> errors = accountErrors(changed, str(user, "uuid"));
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        merge(user, changed);
        keepPhoto(user, form.get("photo"));
        return json(200, publicUser(user));
    }

    private Reply changePassword(JsonObject user, Req req) {
        JsonObject body = req.json();
        if (!str(user, "password").equals(str(body, "current_password"))) {
            return message(400, "The current password is not correct.");
        }
        if (str(body, "new_password").isEmpty() || !str(body, "new_password").equals(str(body, "confirm_password"))) {
            return message(400, "The new password and its confirmation do not match.");
        }
        user.addProperty("password", str(body, "new_password"));
        return message(200, "Your password has been changed.");
    }

    private Reply affiliate(JsonObject user, String orgUuid, JsonObject body) {
        JsonObject org = seedItem(organizations, orgUuid);
        if (org == null) {
            return message(404, "No such organization.");
        }
        if (str(org, "type").equals("pro") && !str(org, "pro_code").equalsIgnoreCase(str(body, "pro_code"))) {
            return message(400, "This organization needs its pro code.");
        }
        user.addProperty("organization_uuid", orgUuid);
        user.addProperty("organization_name", str(org, "name"));
        JsonObject answer = orgView(org);
        answer.addProperty("message", "You are now affiliated with " + str(org, "name") + ".");
        return json(200, answer);
    }

    /**
     * A purchase {product_id, purchase_token, store?} is valid for the ProfessionalMonitoring product
     * with a purchase token; store defaults to google_play, the app's billing.
     */
    private Reply validatePurchase(String me, JsonObject purchase) {
        JsonObject state = subscriptionOf(me);
        if (!str(purchase, "product_id").equals("ProfessionalMonitoring") || str(purchase, "purchase_token").isEmpty()) {
            JsonObject answer = state.deepCopy();
            answer.addProperty("message", "The purchase could not be validated.");
            return json(400, answer);
        }
        state.addProperty("subscribed", true);
        state.addProperty("expiration", time(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        state.addProperty("store", purchase.has("store") ? str(purchase, "store") : "google_play");
        return json(200, state);
    }

    /**
     * no_subscription when none; a Google Play subscription must be ended in the store (android_redirect),
     * another store's on its page (redirect); one billed by the service ends here (unsubscribed).
     */
    private Reply unsubscribe(String me) {
        JsonObject state = subscriptionOf(me);
        JsonObject answer = new JsonObject();
        if (!state.get("subscribed").getAsBoolean()) {
            answer.addProperty("type", "no_subscription");
            answer.addProperty("value", "You have no subscription to cancel.");
        } else if (str(state, "store").equals("google_play")) {
            answer.addProperty("type", "android_redirect");
            answer.addProperty("android_uri", "market://details?id=com.valmetix");
            answer.addProperty("value", root() + "subscriptions/google_play/");
        } else if (!str(state, "store").equals("service")) {
            answer.addProperty("type", "redirect");
            answer.addProperty("value", root() + "subscriptions/" + str(state, "store") + "/");
        } else {
            state.addProperty("subscribed", false);
            state.add("expiration", null);
            state.remove("store");
            answer.addProperty("type", "unsubscribed");
            answer.addProperty("value", "Your subscription has been cancelled.");
        }
        return json(200, answer);
    }

    private Reply history(String me) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject incident : incidents) {
            if (me.equals(str(incident, "owner"))) {
                items.add(incident);
            }
        }
        for (JsonElement broadcast : broadcasts) {
            JsonObject item = broadcast.getAsJsonObject().deepCopy();
            item.addProperty("type", "broadcast");
            item.addProperty("status", "Broadcast");
            items.add(item);
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "created").compareTo(str(a, "created"));
            }
        });
        return json(200, obj("results", items));
    }

    private Reply tip(JsonObject tip, String me) {
        JsonObject fence = seedItem(geofences, str(tip, "geofence_uuid"));
        if (fence == null) {
            return message(404, "No such geofence.");
        }
        if (!str(fence, "accept_tips").equals("true")) {
            return message(400, str(fence, "name") + " does not accept tips.");
        }
        if (str(tip, "description").trim().isEmpty()) {
            return message(400, "The message cannot be blank.");
        }
        tip.addProperty("created", time(System.currentTimeMillis()));
        return json(201, add(tips, tip, me));
    }

    private Reply media(Req req, String me) {
        Map<String, Part> form = multipart(req);
        JsonObject incident = form.containsKey("incident_uuid") ? find(incidents, form.get("incident_uuid").text(), me) : null;
        if (incident == null) {
            return message(404, "No such incident.");
        }
        if (!form.containsKey("chunk_number") || !form.get("chunk_number").text().matches("\\d+")
                || !form.containsKey("mime_type") || !form.containsKey("file")) {
            return message(400, "incident_uuid, chunk_number, mime_type and file are required.");
        }
        JsonObject chunk = obj("number", Integer.parseInt(form.get("chunk_number").text()));
        chunk.addProperty("mime_type", form.get("mime_type").text());
        chunk.addProperty("size", form.get("file").data.length);
        incident.getAsJsonArray("media").add(chunk);
        return json(201, chunk);
    }

    /** The caller's timer or incident; a PUT first merges the body into it. */
    private Reply item(List<JsonObject> list, String uuid, String me, Req req) {
        JsonObject item = find(list, uuid, me);
        if (item == null) {
            return message(404, "Not found.");
        }
        if (req.method.equals("PUT")) {
            merge(item, req.json());
        }
        return json(200, item);
    }

    /** Adds a posted location to the caller's timer or incident named by the body's key field. */
    private Reply location(List<JsonObject> owners, String key, JsonObject location, String me) {
        JsonObject owner = find(owners, str(location, key), me);
        if (owner == null) {
            return message(404, "No such " + key.replace("_uuid", "") + ".");
        }
        location.addProperty("created", time(System.currentTimeMillis()));
        owner.getAsJsonArray("locations").add(location);
        return json(201, location);
    }

    // ---- state helpers ----

    private Map<String, String> accountErrors(JsonObject user, String self) {
        Map<String, String> errors = new LinkedHashMap<String, String>();
        for (String field : new String[] {"first_name", "last_name", "email", "safe_word"}) {
            if (str(user, field).trim().isEmpty()) {
                errors.put(field, "This field is required.");
            }
        }
        String email = str(user, "email").trim();
        JsonObject other = userByEmail(email);
        if (!email.isEmpty() && !email.matches(EMAIL)) {
            errors.put("email", "Enter a valid email address.");
        } else if (other != null && !str(other, "uuid").equals(self)) {
            errors.put("email", "A user with this email already exists.");
        }
        return errors;
    }

    /** What is wrong with a contact, one line each, as Contact.isValidContact checks it; null when nothing. */
    private static String contactErrors(JsonObject contact) {
        StringBuilder errors = new StringBuilder();
        if (str(contact, "first_name").trim().isEmpty()) {
            errors.append("First name is required.\n");
        }
        if (str(contact, "last_name").trim().isEmpty()) {
            errors.append("Last name is required.\n");
        }
        if (str(contact, "email").trim().isEmpty() && str(contact, "phone").trim().isEmpty()) {
            errors.append("A phone number or an email address is required.\n");
        } else if (!str(contact, "email").trim().isEmpty() && !str(contact, "email").trim().matches(EMAIL)) {
            errors.append("Email address is not valid.\n");
        }
        return errors.length() == 0 ? null : errors.toString().trim();
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (str(user, "email").trim().equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        view.remove("photo_version");
        if (str(view, "date_of_birth").isEmpty()) {
            view.remove("date_of_birth");   // sent as "" when left empty; the app parses a date or null
        }
        if (photos.containsKey(str(user, "uuid"))) {
            view.addProperty("photo_url", root() + "media/" + str(user, "uuid") + "/" + str(user, "photo_version") + ".jpg");
        }
        return view;
    }

    private void keepPhoto(JsonObject user, Part photo) {
        if (photo != null && photo.data.length > 0) {
            photos.put(str(user, "uuid"), photo.data);
            user.addProperty("photo_version", user.has("photo_version") ? user.get("photo_version").getAsInt() + 1 : 1);
        }
    }

    private JsonObject subscriptionOf(String userUuid) {
        if (!subscriptions.containsKey(userUuid)) {
            JsonObject state = obj("subscribed", false);
            state.add("expiration", null);
            subscriptions.put(userUuid, state);
        }
        return subscriptions.get(userUuid);
    }

    private String newSession(String userUuid) {
        String session = newId();
        sessions.put(session, userUuid);
        return "sessionid=" + session + "; Path=/";
    }

    private static JsonObject add(List<JsonObject> list, JsonObject item, String owner) {
        item.addProperty("uuid", newUuid());
        item.addProperty("owner", owner);
        list.add(item);
        return item;
    }

    private static JsonObject find(List<JsonObject> list, String uuid, String owner) {
        for (JsonObject item : list) {
            if (str(item, "uuid").equals(uuid) && str(item, "owner").equals(owner)) {
                return item;
            }
        }
        return null;
    }

    private static List<JsonObject> owned(List<JsonObject> list, String owner) {
        List<JsonObject> copies = new ArrayList<JsonObject>();
        for (JsonObject item : list) {
            if (owner == null || owner.equals(str(item, "owner"))) {
                copies.add(item.deepCopy());
            }
        }
        return copies;
    }

    /** Copies the fields of from into to, except uuid and owner. */
    private static void merge(JsonObject to, JsonObject from) {
        for (Map.Entry<String, JsonElement> field : from.entrySet()) {
            if (!field.getKey().equals("uuid") && !field.getKey().equals("owner")) {
                to.add(field.getKey(), field.getValue());
            }
        }
    }

    private static JsonObject seedItem(JsonArray seed, String uuid) {
        for (JsonElement item : seed) {
            if (str(item.getAsJsonObject(), "uuid").equals(uuid)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject orgView(JsonObject org) {
        JsonObject view = obj("uuid", str(org, "uuid"));
        view.addProperty("name", str(org, "name"));
        return view;
    }

    // ---- small utilities ----

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The first group of pattern (or "") when the request has this verb (null: any) and its path under /api/v1/ matches; else null. */
    private static String at(Req req, String method, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(req.path.substring(API.length()));
        if ((method != null && !req.method.equals(method)) || !m.matches()) {
            return null;
        }
        return m.groupCount() > 0 ? m.group(1) : "";
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Reply message(int status, String text) {
        return json(status, obj("message", text));
    }

    private Reply errors(Map<String, String> errors) {
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> e : errors.entrySet()) {
            JsonArray messages = new JsonArray();
            messages.add(e.getValue());
            fields.add(e.getKey(), messages);
        }
        return json(400, obj("errors", fields));
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String newUuid() {
        return UUID.randomUUID().toString();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonArray seed(String name) {
        InputStream in = StandInServer.class.getResourceAsStream("/" + name);
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The parts of a multipart/form-data body by name; the boundary comes from the Content-Type. */
    private static Map<String, Part> multipart(Req req) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(req.contentType));
        if (!boundary.find()) {
            return parts;
        }
        byte[] body = req.body;
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int headStart = at + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int end = headEnd < 0 ? -1 : indexOf(body, next, headEnd + 4);
            if (end < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Part part = new Part();
            part.name = name.find() ? name.group(1) : "";
            part.filename = filename.find() ? filename.group(1) : null;
            part.data = Arrays.copyOfRange(body, headEnd + 4, end);
            parts.put(part.name, part);
            at = end + 2;
        }
        return parts;
    }

    private static final class Part {
        String name;
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final class Req {
        final String method;
        final String path;
        final String csrfHeader;
        final String contentType;
        final byte[] body;
        final Map<String, String> query = new HashMap<String, String>();
        final Map<String, String> cookies = new HashMap<String, String>();

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            csrfHeader = exchange.getRequestHeaders().getFirst("X-CSRFToken");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            String q = exchange.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            for (String header : headers == null ? new ArrayList<String>() : headers) {
                for (String cookie : header.split(";")) {
                    int eq = cookie.indexOf('=');
                    if (eq > 0) {
                        cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                    }
                }
            }
        }

        /** The body as a JSON object; an empty object when there is none. */
        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        String cookie;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }
}
