package tv.ralnenix.stubs;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fixed host name, from inside Robolectric, reaches its stand-in over verified https (stubs/hosts, the build's trust store). */
@RunWith(RobolectricTestRunner.class)
public class StubsTest {
    private static final String API = "https://provider.example/player_api.php?username=demo&password=demo%2Epass";

    @Test public void fixedNameReachesTheStandInThroughBothClients() throws Exception {
        Stubs.start();
        HttpURLConnection connection = (HttpURLConnection) new URL(API).openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONObject user = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user_info");
            assertEquals("Active", user.getString("status"));
        }
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(API + "&action=get_live_categories").build()).execute()) {
            assertEquals(200, response.code());
            assertTrue(new JSONArray(response.body().string()).length() > 0);
        }
    }
}
