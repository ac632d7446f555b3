// Stand-in for the game's server, which can't be had here: answers every call of the app's
// GameApiService from memory, on a port of this machine. Users, passcodes and solve records live
// in this process only; the levels are the real puzzles of levels.json beside this file, level N
// of a difficulty taking its puzzles in turn.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class GameServer {
    public static class Record {
        public Integer level;
        public Integer finishedTime;
    }

    public static class User {
        public String userId;
        public String userName;
        public String passcode;
        public Integer easyLevel = 1;
        public Integer normalLevel = 1;
        public Integer hardLevel = 1;
        public Integer extremeLevel = 1;
        public List<Record> easyRecord = new ArrayList<>();
        public List<Record> normalRecord = new ArrayList<>();
        public List<Record> hardRecord = new ArrayList<>();
        public List<Record> extremeRecord = new ArrayList<>();
        public List<Record> dailyRecord = new ArrayList<>();
    }

    static class Details {
        String userId;
        String username;
        Integer level;
        Integer finishedTime;

        Details(User user, Integer level, Integer finishedTime) {
            this.userId = user.userId;
            this.username = user.userName;
            this.level = level;
            this.finishedTime = finishedTime;
        }
    }

    private static final String[] DIFFICULTIES = {"EASY", "NORMAL", "HARD", "EXTREME"};

    public final Map<String, User> users = new LinkedHashMap<>();
    private final JsonObject levels;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private HttpServer http;

    public GameServer() throws IOException {
        levels = gson.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/levels.json")),
                StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Starts on a free port of this machine and returns the base URL. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object body;
        try {
            body = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), query);
        } catch (IllegalArgumentException e) {
            body = null;
        }
        int status = body == null ? 404 : 200;
        byte[] bytes = gson.toJson(body == null ? Map.of("status", "-1") : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply's body, or null for an unknown user, passcode, level or call. */
    private Object answer(String call, Map<String, String> query) {
        User user = users.get(query.get("userId"));
        switch (call) {
            case "POST /user":
                user = new User();
                user.userId = UUID.randomUUID().toString();
                user.userName = "player" + (users.size() + 1);
                users.put(user.userId, user);
                return userResponse(user);
            case "GET /user":
                return user == null ? null : userResponse(user);
            case "GET /level/list":
                if (user == null) return null;
                List<JsonObject> list = new ArrayList<>();
                for (int d = 0; d < DIFFICULTIES.length; d++) {
                    for (int level = 1; level <= unlocked(user, d); level++) {
                        list.add(level(DIFFICULTIES[d], level));
                    }
                }
                list.add(level("DAILY", Integer.parseInt(query.get("todayId"))));
                return levelResponse(list);
            case "GET /level/daily":
                return levelResponse(List.of(level("DAILY", Integer.parseInt(query.get("todayId")))));
            case "GET /level":
                return levelResponse(List.of(level(query.get("difficulty"), Integer.parseInt(query.get("level")))));
            case "POST /record":
                if (user == null) return null;
                saveRecord(user, query.get("difficulty"), Integer.valueOf(query.get("level")),
                        Integer.valueOf(query.get("finishedTime")));
                return userResponse(user);
            case "GET /leaderboard":
                return Map.of("leaderboard", leaderboard(Integer.parseInt(query.get("todayId"))));
            case "POST /user/name":
                if (user == null) return null;
                user.userName = query.get("userName");
                return userResponse(user);
            case "POST /user/passcode":
                if (user == null) return null;
                if (user.passcode == null) {
                    do {
                        user.passcode = String.format("%06d", random.nextInt(1000000));
                    } while (byPasscode(user.passcode) != user);
                }
                return userResponse(user);
            case "GET /user/passcode":
                user = byPasscode(query.get("passcode"));
                return user == null ? null : userResponse(user);
            default:
                return null;
        }
    }

    /** The next level to play in DIFFICULTIES[d]. */
    private static Integer unlocked(User user, int d) {
        return new Integer[]{user.easyLevel, user.normalLevel, user.hardLevel, user.extremeLevel}[d];
    }

    private User byPasscode(String passcode) {
        for (User user : users.values()) {
            if (passcode != null && passcode.equals(user.passcode)) return user;
        }
        return null;
    }

    private static Map<String, Object> userResponse(User user) {
        Map<String, Object> response = new HashMap<>();
        response.put("status", "0");
        response.put("user", user);
        return response;
    }

    private static Map<String, Object> levelResponse(List<JsonObject> levelData) {
        return Map.of("status", "0", "levelData", levelData);
    }

    private JsonObject level(String difficulty, int level) {
        JsonArray puzzles = difficulty == null ? null : levels.getAsJsonArray(difficulty);
        if (puzzles == null || level < 1) throw new IllegalArgumentException("no such level");
        JsonObject levelData = new JsonObject();
        levelData.addProperty("difficulty", difficulty);
        levelData.addProperty("level", level);
        levelData.addProperty("levelData", puzzles.get((level - 1) % puzzles.size()).toString());
        return levelData;
    }

    /** The next level unlocks and only a faster time replaces a kept one. */
    private static void saveRecord(User user, String difficulty, Integer level, Integer finishedTime) {
        List<Record> records;
        switch (difficulty) {
            case "EASY":
                user.easyLevel = Math.max(user.easyLevel, level + 1);
                records = user.easyRecord;
                break;
            case "NORMAL":
                user.normalLevel = Math.max(user.normalLevel, level + 1);
                records = user.normalRecord;
                break;
            case "HARD":
                user.hardLevel = Math.max(user.hardLevel, level + 1);
                records = user.hardRecord;
                break;
            case "EXTREME":
                user.extremeLevel = Math.max(user.extremeLevel, level + 1);
                records = user.extremeRecord;
                break;
            case "DAILY":
                records = user.dailyRecord;
                break;
            default:
                throw new IllegalArgumentException("no such difficulty");
        }
        for (Record record : records) {
            if (record.level.equals(level)) {
                record.finishedTime = Math.min(record.finishedTime, finishedTime);
                return;
            }
        }
        Record record = new Record();
        record.level = level;
        record.finishedTime = finishedTime;
        records.add(record);
    }

    /**
     * Rankings by unlocked level, today's daily times, and the fastest of each earlier day, the
     * latest day first.
     */
    private Map<String, List<Details>> leaderboard(int todayId) {
        Map<String, List<Details>> leaderboard = new HashMap<>();
        String[] names = {"easy", "normal", "hard", "extreme"};
        for (int d = 0; d < names.length; d++) {
            List<Details> ranking = new ArrayList<>();
            for (User user : users.values()) {
                ranking.add(new Details(user, unlocked(user, d), null));
            }
            ranking.sort(Comparator.comparing((Details details) -> details.level).reversed());
            leaderboard.put(names[d], ranking);
        }
        List<Details> today = new ArrayList<>();
        Map<Integer, Details> fastest = new HashMap<>();
        for (User user : users.values()) {
            for (Record record : user.dailyRecord) {
                Details details = new Details(user, record.level, record.finishedTime);
                if (record.level == todayId) {
                    today.add(details);
                } else if (record.level < todayId && (!fastest.containsKey(record.level)
                        || fastest.get(record.level).finishedTime > record.finishedTime)) {
                    fastest.put(record.level, details);
                }
            }
        }
        today.sort(Comparator.comparing((Details details) -> details.finishedTime));
        List<Details> history = new ArrayList<>(fastest.values());
        history.sort(Comparator.comparing((Details details) -> details.level).reversed());
        leaderboard.put("dailyChallenge", today);
        leaderboard.put("dailyChallengeHistory", history);
        return leaderboard;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
