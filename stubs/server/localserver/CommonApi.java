/* Local back end (stand-in, see LocalServer): settings, countries, heartbeat, logs, web pages. */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * App start: settings, the country list, heartbeat and diagnostic logs; the app's web pages.
 */
class CommonApi {

    private final LocalServer server;
    private final State state;

    CommonApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/common/commonApi/GetConfig", r -> state.config);
        server.on("/xchat/common/commonApi/AppStart", r -> countries());
        server.on("/xchat/common/commonApi/heartFront", r -> {
            r.user().lastHeartbeat = System.currentTimeMillis();
            return null;
        });
        server.on("/xchat/user/userApi/monitorLog", r -> {
            state.monitorLogs.add(r.require("log_url"));
            return null;
        });
        server.onRaw("/h5/", this::servePage);
    }

    /** The app's own web pages (LocalH5Provider): each page's buttons call the app through qchat. */
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList("wallet", "become_vip",
            "recharge", "pay", "my_level", "host_center", "mcn_center", "set_cost", "recommend", "task_center", "coin",
            "free_diamonds", "gameCenter", "luckyWheel", "policy", "protocol", "faq", "rankUrl"));

    private void servePage(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/h5/".length());
        byte[] body;
        int status = 200;
        if (PAGES.contains(page)) {
            body = ("<!DOCTYPE html><html><head><title>" + page + "</title></head><body>"
                    + "<button onclick=\"qchat.hideTopBar()\">full screen</button>"
                    + "<button onclick=\"qchat.openRewardAd(31, 'onReward')\">watch a video</button>"
                    + "<button onclick=\"qchat.closeWebView()\">close</button>"
                    + "<script>function onReward(id, code) { document.title = id + ':' + code; }</script>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = ("no page " + page).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The same list the app ships as its asset, so both agree. */
    private Object countries() throws ApiError {
        try {
            String json = new String(Files.readAllBytes(Paths.get("src/main/assets/country.json")), StandardCharsets.UTF_8);
            return server.gson.fromJson(json, Map.class);
        } catch (IOException e) {
            throw new ApiError(500, "country list unavailable");
        }
    }
}
