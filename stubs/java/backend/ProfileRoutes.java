package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import backend.BackendServer.Call;
import backend.BackendServer.Reply;
import backend.BackendServer.User;

/**
 * The backend stand-in's profile endpoints: user details and their changes, phone change by SMS
 * code, languages, the server's app config, the advanced profile survey and the device log
 * upload. Profiles, sent codes, survey answers and logs are kept in memory; the languages, the
 * app config text and the survey's question set are loaded from stubs/data/profile.json.
 */
public class ProfileRoutes {
    private final BackendServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> details = new ConcurrentHashMap<>();
    private final Map<String, String[]> pendingPhones = new ConcurrentHashMap<>();
    private final Map<String, User> surveyUsers = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> answers = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> logs = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private ProfileRoutes(BackendServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    public static ProfileRoutes install(BackendServer server) {
        JsonObject data;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/profile.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/profile.json is missing", e);
        }
        ProfileRoutes routes = new ProfileRoutes(server, data);
        server.route("GET", "/api/users/me", true, call -> Reply.ok(routes.details(call.user)));
        server.route("POST", "/api/users/change-name", true, routes::changeName);
        server.route("POST", "/api/users/change-email", true, routes::changeEmail);
        server.route("POST", "/api/users/change-phone-number/code", true, routes::sendPhoneCode);
        server.route("POST", "/api/users/change-phone-number/confirm", true, routes::confirmPhone);
        server.route("POST", "/api/users/change-preferred-language", true, routes::changeLanguage);
        server.route("POST", "/api/users/change-location", true, routes::changeLocation);
        server.route("POST", "/api/users/delete-account", true, routes::deleteAccount);
        server.route("GET", "/api/languages", true, call -> Reply.ok(routes.languagesAnswer()));
        server.route("GET", "/api/app-config", true, call -> Reply.ok(wrap(data.get("appConfig"))));
        server.route("GET", "/api/survey/url", true, routes::surveyUrl);
        server.route("GET", "/api/survey/question", true, routes::surveyQuestions);
        server.route("GET", "/api/survey/answers", true, routes::surveyAnswers);
        server.route("POST", "/api/survey/answers", true, routes::saveAnswers);
        server.route("POST", "/api/v2/user/log", true, routes::saveLog);
        return routes;
    }

    private static JsonObject wrap(JsonElement value) {
        JsonObject body = new JsonObject();
        body.add("data", value);
        return body;
    }

    /**
     * What the user-details call answers, in the field names the app reads: the user's own fields,
     * its last picked place as "local", and what else was put here (e.g. isAppReviewRequestEnabled).
     */
    public JsonObject details(User user) {
        JsonObject fields = details.computeIfAbsent(user.id, id -> new JsonObject());
        fields.addProperty("_id", user.id);
        fields.addProperty("referralCode", user.id.substring(0, 8).toUpperCase());
        String[][] values = {{"email", user.email}, {"Stringrid", user.name}, {"Phonenumber", user.phoneNumber},
                {"preferredLanguage", user.preferredLanguage}};
        for (String[] value : values) {
            if (value[1] != null) {
                fields.addProperty(value[0], value[1]);
            }
        }
        if (user.location != null && !fields.has("local")) {
            JsonObject local = new JsonObject();
            local.addProperty("location", user.location);
            fields.add("local", local);
        }
        return fields;
    }

    /**
     * The code last sent by "SMS" to the user's new phone number, or null.
     */
    public String sentCode(User user) {
        String[] pending = pendingPhones.get(user.id);
        return pending == null ? null : pending[1];
    }

    /**
     * The log lines the user's device uploaded, oldest first.
     */
    public JsonArray logs(User user) {
        return logs.getOrDefault(user.id, new JsonArray());
    }

    /**
     * The survey answers the user last saved.
     */
    public JsonArray answers(User user) {
        String hash = hashOf(user);
        return hash == null ? new JsonArray() : answers.getOrDefault(hash, new JsonArray());
    }

    private String hashOf(User user) {
        for (Map.Entry<String, User> entry : surveyUsers.entrySet()) {
            if (entry.getValue() == user) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String field(Call call, String name) {
        JsonElement value = call.json().get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private JsonArray languages() {
        return data.getAsJsonArray("languages");
    }

    private JsonObject languagesAnswer() {
        JsonObject body = new JsonObject();
        body.add("languages", languages());
        return body;
    }

    private Reply changeName(Call call) {
        String name = field(call, "newName");
        if (!name.contains(" ")) {
            return Reply.error(400, "InvalidName", "First and last name are needed.");
        }
        call.user.name = name;
        return Reply.ok(details(call.user));
    }

    private Reply changeEmail(Call call) {
        String email = field(call, "newEmail");
        if (!email.contains("@")) {
            return Reply.error(400, "InvalidEmail", "The e-mail address is not valid.");
        }
        if (!server.changeEmail(call.user, email)) {
            return Reply.error(400, "EmailTaken", "Another account has this e-mail address.");
        }
        return Reply.ok(details(call.user));
    }

    private Reply sendPhoneCode(Call call) {
        String phone = field(call, "newPhone");
        if (phone.equals(call.user.phoneNumber)) {
            return Reply.error(400, "PhoneUnchanged", "Phone number is unchanged");
        }
        if (!phone.matches("\\+[0-9]{8,15}")) {
            return Reply.error(400, "InvalidPhone", "The phone number is not valid.");
        }
        String code = String.format("%04d", random.nextInt(10000));
        pendingPhones.put(call.user.id, new String[]{phone, code});
        System.out.println("SMS to " + phone + ": your confirmation code is " + code);
        return Reply.ok(wrap(new JsonPrimitive(phone)));
    }

    private Reply confirmPhone(Call call) {
        String[] pending = pendingPhones.get(call.user.id);
        if (pending == null || !pending[1].equals(field(call, "code"))) {
            return Reply.error(400, "IncorrectCode", "The code is not correct.");
        }
        pendingPhones.remove(call.user.id);
        call.user.phoneNumber = pending[0];
        return Reply.ok(details(call.user));
    }

    private Reply changeLanguage(Call call) {
        String language = field(call, "language");
        for (JsonElement known : languages()) {
            if (known.getAsJsonObject().get("_id").getAsString().equals(language)) {
                call.user.preferredLanguage = language;
                return Reply.ok(details(call.user));
            }
        }
        return Reply.error(400, "UnknownLanguage", "No language has the id " + language);
    }

    private Reply changeLocation(Call call) {
        JsonObject place = call.json();
        if (field(call, "location").isEmpty()) {
            return Reply.error(400, "InvalidLocation", "The location is missing.");
        }
        call.user.location = place.get("location").getAsString();
        details(call.user).add("local", place);
        return Reply.ok(details(call.user));
    }

    private Reply deleteAccount(Call call) {
        if (!call.user.id.equals(field(call, "userId"))) {
            return Reply.error(403, "Forbidden", "Only the account's own user may delete it.");
        }
        details.remove(call.user.id);
        server.removeUser(call.user);
        return Reply.ok(wrap(null));
    }

    /**
     * The survey link names the user's survey by a hash, made once per user.
     */
    private Reply surveyUrl(Call call) {
        String hash = hashOf(call.user);
        if (hash == null) {
            hash = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            surveyUsers.put(hash, call.user);
        }
        return Reply.ok(wrap(new JsonPrimitive(server.getBaseUrl() + "/survey?hash=" + hash)));
    }

    private Reply surveyQuestions(Call call) {
        if (surveyUsers.get(call.query.getOrDefault("hash", "")) != call.user) {
            return Reply.error(404, "SurveyNotFound", "No survey has this hash.");
        }
        JsonObject survey = data.getAsJsonObject("survey").deepCopy();
        JsonObject currentUser = new JsonObject();
        currentUser.addProperty("_id", call.user.id);
        survey.add("currentUser", currentUser);
        return Reply.ok(wrap(survey));
    }

    private Reply surveyAnswers(Call call) {
        String hash = call.query.getOrDefault("hash", "");
        if (surveyUsers.get(hash) != call.user) {
            return Reply.error(404, "SurveyNotFound", "No survey has this hash.");
        }
        return Reply.ok(wrap(answers.getOrDefault(hash, new JsonArray())));
    }

    /**
     * The answers sent replace those stored: the app sends every answer of the survey each time.
     */
    private Reply saveAnswers(Call call) {
        String hash = call.query.getOrDefault("hash", "");
        if (surveyUsers.get(hash) != call.user) {
            return Reply.error(404, "SurveyNotFound", "No survey has this hash.");
        }
        JsonArray sent = call.json().getAsJsonArray("answers");
        for (JsonElement answer : sent) {
            JsonObject fields = answer.getAsJsonObject();
            if (!fields.has("questionId") || !fields.has("providerId") || !call.user.id.equals(fields.get("providerId").getAsString())) {
                return Reply.error(400, "InvalidAnswer", "An answer lacks its question or provider: " + fields);
            }
        }
        answers.put(hash, sent);
        return Reply.ok(wrap(sent));
    }

    private Reply saveLog(Call call) {
        JsonArray lines = call.json().getAsJsonArray("logs");
        logs.computeIfAbsent(call.user.id, id -> new JsonArray()).addAll(lines);
        return Reply.ok(wrap(null));
    }
}
