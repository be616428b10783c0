package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * App start: settings, the country list, heartbeat and diagnostic logs.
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
