/*
 * RPC part of the platform stand-in (SPAPI_SERVER_URL + "<Service>/<method>", the arguments as the
 * JSON array "args"; the body of the answer is the result): leaderboards per id and period,
 * achievements, enrollment and game info, notification messages and settings. The caller is the
 * user its token names.
 */
package standin.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityConst;

import net.arnx.jsonic.JSON;

final class RpcApi {

    private static final int PERIOD_TOTAL = 1;
    private static final int PERIOD_DAILY = 2;
    private static final int PERIOD_MONTHLY = 3;

    private final PlatformServer server;

    /** "leaderboardId/period/periodKey" -> melvozaId -> score */
    final Map<String, Map<String, Long>> boards = new ConcurrentHashMap<>();
    /** melvozaId -> unlocked achievement ids */
    private final Map<String, Set<Long>> achievements = new ConcurrentHashMap<>();
    /** users who played the game */
    final Set<String> enrolled = ConcurrentHashMap.newKeySet();
    /** melvozaId -> messages not yet deleted */
    private final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong notificationIds = new java.util.concurrent.atomic.AtomicLong();
    /** melvozaId -> notification setting */
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** melvozaId -> device token */
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    RpcApi(PlatformServer server) {
        this.server = server;
    }

    boolean handle(PlatformServer.Request request) throws IOException {
        String[] parts = request.path.substring(1).split("/");
        if (parts.length != 2 || !parts[0].endsWith("Service") || request.param("args") == null) {
            return false;
        }
        String user = request.userOr401(server);
        if (user == null) {
            return true;
        }
        List<Object> args = JSON.decode(request.param("args"));
        Object result = call(parts[0] + "/" + parts[1], args, user);
        request.send(200, "application/json", result == null ? "" : JSON.encode(result));
        return true;
    }

    private Object call(String method, List<Object> args, String user) {
        switch (method) {
        case "LeaderboardService/postScore":
            for (String key : keys(num(args, 1))) {
                boards.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(user, num(args, 0));
            }
            return Boolean.TRUE;
        case "LeaderboardService/postScoreIncremental": {
            Long total = null;
            for (String key : keys(num(args, 1))) {
                Long score = boards.computeIfAbsent(key, k -> new ConcurrentHashMap<>())
                        .merge(user, num(args, 0), Long::sum);
                if (total == null) {
                    total = score;
                }
            }
            return total;
        }
        case "LeaderboardService/getLatestScoreOnLeaderboard":
            return board(num(args, 0), (int) num(args, 1)).get(user);
        case "LeaderboardService/getLoginUserRank":
            return rank(num(args, 0), (int) num(args, 1), user);
        case "LeaderboardService/getLoginUserRanks": {
            List<Object> ranks = new ArrayList<>();
            for (Object id : (List<?>) args.get(0)) {
                ranks.add(rank(((Number) id).longValue(), (int) num(args, 1), user));
            }
            return ranks;
        }
        case "LeaderboardService/getLoginUserAllRanksInGame": {
            List<Object> ranks = new ArrayList<>();
            for (Long id : leaderboardIds()) {
                ranks.add(rank(id, (int) num(args, 0), user));
            }
            return ranks;
        }
        case "LeaderboardService/getLeaderboards": {
            List<Object> list = new ArrayList<>();
            for (Long id : leaderboardIds()) {
                list.add(Map.of("leaderboardId", id));
            }
            return list;
        }
        case "LeaderboardService/searchRanking":
            return search(num(args, 0), (int) num(args, 1), args.get(3), args.get(4));
        case "AchievementService/unlock":
            for (Object id : (List<?>) args.get(0)) {
                achievements.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(((Number) id).longValue());
            }
            return null;
        case "AchievementService/isUnlocked":
            return achievements.getOrDefault((String) args.get(0), Set.of()).contains(num(args, 1));
        case "AchievementService/getUnlockedAchievements":
            return new ArrayList<>(achievements.getOrDefault((String) args.get(0), Set.of()));
        case "AchievementService/getAchievements": {
            List<Object> list = new ArrayList<>();
            for (Long id : achievements.getOrDefault(user, Set.of())) {
                list.add(Map.of("achievementId", id));
            }
            return list;
        }
        case "GameService/registEnrollment":
            enrolled.add(user);
            return null;
        case "GameService/getGameInfo":
            return gameInfo();
        case "GameService/getEnrollmentGames":
            return enrolled.contains((String) args.get(0)) ? List.of(gameInfo()) : List.of();
        case "GameService/searchGames": {
            Object keyword = ((Map<?, ?>) args.get(0)).get("keyword");
            Map<String, Object> game = gameInfo();
            boolean match = keyword == null || String.valueOf(game.get("name")).contains(String.valueOf(keyword));
            return Map.of("gameList", match ? List.of(game) : List.of());
        }
        case "GameService/getInformation":
        case "GameService/getFriendsInCurrentGame":
            return Map.of();
        case "NotificationService/sendMessage":
            sendMessage((String) args.get(0), JSON.decode((String) args.get(1)));
            return null;
        case "NotificationService/receiveMessage":
            return Map.of("messageList", messages.getOrDefault(user, List.of()));
        case "NotificationService/deleteMessage": {
            long id = num(args, 0);
            messages.getOrDefault(user, new ArrayList<>()).removeIf(m -> ((Number) m.get("notificationId")).longValue() == id);
            return null;
        }
        case "NotificationService/getNotificationSetting":
            return settings.get(user);
        case "NotificationService/setNotificationSetting":
            settings.put(user, args.get(0));
            return null;
        case "NotificationService/registDeviceToken":
            deviceTokens.put(user, (String) args.get(0));
            return null;
        default:
            throw new IllegalArgumentException("unknown method " + method);
        }
    }

    /** Queues a message for the user, as the notification service does. */
    void sendMessage(String melvozaId, Object message) {
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) message);
        copy.put("notificationId", notificationIds.incrementAndGet());
        messages.computeIfAbsent(melvozaId, k -> new CopyOnWriteArrayList<>()).add(copy);
    }

    private Map<String, Object> gameInfo() {
        String version = server.versionName;
        int dot = version.indexOf('.');
        return Map.of("gameId", MelvozaSPGameAuthorityConst.GAME_ID, "name", "coin pusher", "versionName", version,
                "majorVersion", Integer.parseInt(dot < 0 ? version : version.substring(0, dot)),
                "marketUrlAndroid", "market://details?id=jp.co.cyberagent.coinplaza.coinpusher");
    }

    /** The keys a post updates: the total, today's and this month's board. */
    private List<String> keys(long leaderboardId) {
        return List.of(key(leaderboardId, PERIOD_TOTAL), key(leaderboardId, PERIOD_DAILY),
                key(leaderboardId, PERIOD_MONTHLY));
    }

    private String key(long leaderboardId, int period) {
        Date now = new Date(server.now());
        String when = period == PERIOD_DAILY ? new SimpleDateFormat("yyyyMMdd").format(now)
                : period == PERIOD_MONTHLY ? new SimpleDateFormat("yyyyMM").format(now) : "all";
        return leaderboardId + "/" + period + "/" + when;
    }

    private Map<String, Long> board(long leaderboardId, int period) {
        return boards.getOrDefault(key(leaderboardId, period), Map.of());
    }

    private List<Long> leaderboardIds() {
        List<Long> ids = new ArrayList<>();
        for (String key : boards.keySet()) {
            Long id = Long.valueOf(key.substring(0, key.indexOf('/')));
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Users of a board in score order, highest first; equal scores share a rank. */
    private List<Map.Entry<String, Long>> ordered(long leaderboardId, int period) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(board(leaderboardId, period).entrySet());
        entries.sort(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder())
                .thenComparing(Map.Entry.comparingByKey()));
        return entries;
    }

    private static long rankOf(List<Map.Entry<String, Long>> entries, int index) {
        int first = index;
        while (first > 0 && entries.get(first - 1).getValue().equals(entries.get(index).getValue())) {
            first--;
        }
        return first + 1;
    }

    private Map<String, Object> rank(long leaderboardId, int period, String user) {
        List<Map.Entry<String, Long>> entries = ordered(leaderboardId, period);
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("isScoreExist", Boolean.FALSE);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey().equals(user)) {
                dto.put("rank", rankOf(entries, i));
                dto.put("score", entries.get(i).getValue());
                dto.put("isScoreExist", Boolean.TRUE);
            }
        }
        return dto;
    }

    private Map<String, Object> search(long leaderboardId, int period, Object limit, Object offset) {
        List<Map.Entry<String, Long>> entries = ordered(leaderboardId, period);
        int from = offset == null ? 0 : ((Number) offset).intValue();
        int count = limit == null ? entries.size() : ((Number) limit).intValue();
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(0, from); i < entries.size() && list.size() < count; i++) {
            Map<String, Object> dto = new LinkedHashMap<>();
            dto.put("melvozaId", entries.get(i).getKey());
            dto.put("rank", rankOf(entries, i));
            dto.put("score", entries.get(i).getValue());
            list.add(dto);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("rankingList", list);
        result.put("totalCount", entries.size());
        return result;
    }

    private static long num(List<Object> args, int index) {
        return ((Number) args.get(index)).longValue();
    }
}
