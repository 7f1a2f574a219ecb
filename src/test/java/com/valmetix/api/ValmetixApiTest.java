/*
 * Runs the API client against the test service in one pass: it registers with a small file as the
 * photo, updates the profile, posts an incident through the generic JSON request builder and
 * uploads media chunks. It then reads back what the service stored and its call log. The last
 * check compares the token list with a set of itself, so any CSRF token repeated across calls
 * fails the test.
 */
package com.valmetix.api;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmetix.AppTestBase;
import com.valmetix.api.model.ProfileDetail;
import com.valmetix.api.model.RegisterRequest;
import com.valmetix.api.model.RegisterResponse;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ValmetixApiTest extends AppTestBase {

    @Test
    public void everyCallCarriesAFreshCsrfTokenAndMultipartAndChunksReachTheService() throws Exception {
        File photo = File.createTempFile("face", ".jpg");
        // Seven arbitrary bytes; the service must give back exactly these, compared at 157.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        String email = "api" + System.nanoTime() + "@example.com";
        // Every public String field starts as "x" so no required field is empty; email and
        // passwords are then set for real.
        RegisterRequest reg = strings(new RegisterRequest());
        reg.email = email;
        reg.password = reg.confirm_password = "pw1";
        // The call log spans the whole run, so only calls after this index are checked below.
        int before = server.calls().size();
        RegisterResponse account = ValmetixApi.submitRegistration(reg, photo.getPath());
        assertNull(account.errors);
        assertTrue(account.cookie, account.cookie.matches("sessionid=\\w+"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.photo(account.uuid));

        ProfileDetail profile = strings(new ProfileDetail());
        profile.email = email;
        profile.first_name = "Zed";
        assertEquals("Zed", ValmetixApi.updateProfile(account.cookie, account.uuid, profile, null).first_name);
        assertEquals("Zed", server.user(email).get("first_name").getAsString());

        String incident = JsonParser.parseString(ValmetixApi.buildJsonRequest("POST", ValmetixApi.INCIDENT, account.cookie,
                Collections.singletonMap("user_uuid", account.uuid)).execute().parseAsString()).getAsJsonObject().get("uuid").getAsString();
        assertEquals(201, ValmetixApi.submitIncidentImage(account.cookie, incident, photo.getPath(), 3));
        // An unknown incident uuid gives 404 and adds no chunk, so media entry 0 is the image
        // chunk sent with number 3.
        assertEquals(404, ValmetixApi.submitIncidentAudio(account.cookie, "none", photo.getPath(), 4));
        JsonObject chunk = server.incidents(account.uuid).get(0).getAsJsonArray("media").get(0).getAsJsonObject();
        assertEquals(3, chunk.get("number").getAsInt());
        assertEquals("image/jpeg", chunk.get("mime_type").getAsString());
        assertEquals(photo.length(), chunk.get("size").getAsLong());

        String api = "/api/v1/";
        List<String> calls = server.calls();
        assertTrue(calls.subList(before, calls.size()).containsAll(Arrays.asList("POST " + api + "register/",
                "PUT " + api + "user/" + account.uuid + "/", "POST " + api + "incident/", "POST " + api + "incident_media/")));
        List<String> tokens = server.tokensUsed();
        // Sizes match only when no token repeats.
        assertEquals(tokens.size(), new HashSet<String>(tokens).size());
    }

    /**
     * getFields sees public fields only, inherited ones included; other types are left untouched.
     */
    private static <T> T strings(T model) throws Exception {
        for (Field f : model.getClass().getFields()) {
            if (f.getType() == String.class) {
                f.set(model, "x");
            }
        }
        return model;
    }
}
