/*
 * Defines the backend endpoint URLs and sends authenticated calls. buildJsonRequest prepares JSON
 * requests on the google-http-client, and three multipart methods use Apache HttpClient for
 * registration, profile update and incident media uploads. Each of these four first fetches a
 * fresh CSRF token through requestCsrfString, then sends it both as the X-CSRFToken header and as
 * a csrftoken cookie, with any session cookie appended after it. Every endpoint is built from
 * BASE_URL. The multipart methods parse or read the response, then shut down their own client's
 * connection manager before returning.
 */
package com.valmetix.api;

import com.valmetix.DateFormatter;
import com.valmetix.api.model.ProfileDetail;
import com.valmetix.api.model.RegisterRequest;
import com.valmetix.api.model.RegisterResponse;
import com.valmetix.api.model.SessionInitResponse;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ValmetixApi {

    /**
     * Base addresses of the server environments. Each ends in the api/v1/ path so that endpoint
     * suffixes can be appended directly.
     */
    private static final String PRODUCTION_URL = "https://live.service.example/api/v1/";
    private static final String BEANSTALK_DEV_URL = "http://dev.service.example/api/v1/";
    private static final String BEANSTALK_UAT_URL = "http://dev-uat.service.example/api/v1/";
    private static final String BEANSTALK_QA_URL = "http://dev-qa.service.example/api/v1/";
    private static final String LOCAL_DEV_URL = "http://10.11.12.13:8000/api/v1/";

    public static String LOG_TAG = "Api call";

    /**
     * Read once at class initialization from the valmetix.base.url system property, defaulting to
     * production. The constants below are concatenated during that same initialization, so
     * changing BASE_URL later does not change them.
     */
    public static String BASE_URL = System.getProperty("valmetix.base.url", PRODUCTION_URL);

    public static final String LOGIN = BASE_URL + "login/";
    public static final String REGISTER = BASE_URL + "register/";
    /**
     * Constants containing %s are String.format templates. For example, String.format(USER, "abc")
     * yields BASE_URL + "user/abc/".
     */
    public static final String USER = BASE_URL + "user/%s/";
    public static final String PASSWORD_FORGOT = BASE_URL + "forgot_password/";
    public static final String PASSWORD_RESET = BASE_URL + "password_reset/%s/";
    public static final String USER_DEVICE = BASE_URL + "user_device/";
    public static final String USER_DEVICE_DETAIL = USER_DEVICE + "%s/";
    public static final String ENUMERATIONS = BASE_URL + "enumerations/";
    public static final String CONTACT = BASE_URL + "contact/";
    public static final String CONTACT_DETAIL = BASE_URL + "contact/%s/";
    public static final String INCIDENT_CHAT = BASE_URL + "incident_chat/";
    public static final String INCIDENT_CHAT_GET = INCIDENT_CHAT + "?incident_uuid=%s";
    /**
     * Takes two arguments in order: the incident uuid, then the created_since value.
     */
    public static final String INCIDENT_CHAT_SINCE = INCIDENT_CHAT_GET + "&created_since=%s";
    public static final String INCIDENT = BASE_URL + "incident/";
    public static final String INCIDENT_UPDATE = BASE_URL + "incident/%s/";
    public static final String INCIDENT_UPDATE_WITH_CHAT = INCIDENT_UPDATE  + "?with_chat=1";
    public static final String INCIDENT_MEDIA = BASE_URL + "incident_media/";
    public static final String INCIDENT_LOCATION = BASE_URL + "incident_location/";
    public static final String AFFILIATE = BASE_URL + "org_affiliate/%s/";
    public static final String UNAFFILIATE = BASE_URL + "org_unaffiliate/%s/";
    public static final String ORG_BY_PRO_CODE = BASE_URL + "org_by_pro_code/%s";
    public static final String ORG_AUTOCOMPLETE = BASE_URL + "org_autocomplete/%s/";
    public static final String TIMER = BASE_URL + "timer/";
    public static final String TIMER_DETAIL = TIMER + "%s/";
    public static final String TIMER_LOCATION = BASE_URL + "timer/location/";
    public static final String BANDING = BASE_URL + "private/banding/";
    public static final String SESSION_INIT = BASE_URL + "session_init/";
    /**
     * VALIDATE_SUBSCRIPTION, UNSUBSCRIBE and SUBSCRIPTION_INFO all resolve to the same URL.
     */
    public static final String VALIDATE_SUBSCRIPTION = BASE_URL + "private/iap/ProfessionalMonitoring/";
    public static final String UNSUBSCRIBE = BASE_URL + "private/iap/ProfessionalMonitoring/";
    public static final String SUBSCRIPTION_INFO = BASE_URL + "private/iap/ProfessionalMonitoring/";
    public static final String SUBSCRIPTION_OPTIONS = BASE_URL + "private/iap/";
    public static final String HISTORY = BASE_URL + "history/";
    public static final String GEOFENCE_BASE = BASE_URL + "geofences_by_user/";
    public static final String GEOFENCE_LIST = GEOFENCE_BASE + "?lat=%s&lng=%s";
    public static final String SUBMIT_TIP = BASE_URL + "tip/";

    /**
     * CSRF_COOKIE is the cookie name and CSRF_TOKEN is the header name. Both carry the same token
     * value.
     */
    public static final String CSRF_COOKIE = "csrftoken";
    public static final String CSRF_TOKEN = "X-CSRFToken";

    /**
     * Returns the request without executing it, so the caller executes it. A non-null
     * postRequestContent becomes a Gson JSON body sent as application/json. Null content gives a
     * request with no body. Building costs one network round trip for the token.
     */
    public static HttpRequest buildJsonRequest(String verb, String url, String cookie, Object postRequestContent) throws IOException {

        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        HttpRequest httpRequest;

        if (postRequestContent != null) {
            String postRequestContentString = new Gson().toJson(postRequestContent);
            // String.getBytes() with no argument encodes using the platform default charset.
            httpRequest = requestFactory.buildRequest(verb, new GenericUrl(url), new ByteArrayContent("application/json", postRequestContentString.getBytes()));
        }
        else {
            httpRequest = requestFactory.buildRequest(verb, new GenericUrl(url), null);
        }

        // Get CSRF token and attach it as header and cookie
        HttpHeaders headers = new HttpHeaders();
        String token = requestCsrfString(requestFactory);
        headers.set(CSRF_TOKEN, token);
        String cookieTemplate = CSRF_COOKIE + "=" + token + ";";
        // The cookie header always starts with "csrftoken=T;" for token T. A non-null session
        // cookie S replaces it with "csrftoken=T;S".
        headers.setCookie(cookieTemplate);
        if (cookie != null) {
            headers.setCookie(cookieTemplate + cookie);
        }
        httpRequest.setHeaders(headers);

        return httpRequest;
    }

    /**
     * Posts the registration form as multipart to REGISTER. Phone is added only when non-null. A
     * photo file is attached as image/jpeg when path is non-null. All other fields go straight
     * into StringBody parts.
     */
    public static RegisterResponse submitRegistration(RegisterRequest requestContent, String path) throws ClientProtocolException, IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(ValmetixApi.REGISTER);

        // Obtain CSRF token
        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        String token = ValmetixApi.requestCsrfString(requestFactory);

        // Build and add CSRF Token to cookie and header
        String cookieTemplate = ValmetixApi.CSRF_COOKIE + "=" + token + ";";
        // The CSRF token is fetched by a separate request on the google-http-client, and the post
        // itself is sent with Apache HttpClient. The same token goes in both the cookie and the
        // header.
        httpPost.addHeader("cookie", cookieTemplate);
        httpPost.addHeader(ValmetixApi.CSRF_TOKEN, token);

        MultipartEntity ent = new MultipartEntity();
        ent.addPart("first_name", new StringBody(requestContent.first_name));
        ent.addPart("last_name", new StringBody(requestContent.last_name));
        if (requestContent.phone != null) {
            ent.addPart("phone", new StringBody(requestContent.phone));
        }
        ent.addPart("email", new StringBody(requestContent.email));

        ent.addPart("password", new StringBody(requestContent.password));
        ent.addPart("confirm_password", new StringBody(requestContent.confirm_password));

        // The date of birth is sent as text in the same "yyyy-MM-dd HH:mm" pattern the response
        // parser uses.
        String formatted = DateFormatter.formatDate(requestContent.date_of_birth, "yyyy-MM-dd HH:mm");
        ent.addPart("date_of_birth", new StringBody(formatted));

        ent.addPart("gender", new StringBody(requestContent.gender));
        ent.addPart("weight", new StringBody(requestContent.weight));
        ent.addPart("height", new StringBody(requestContent.height));
        ent.addPart("hair_color", new StringBody(requestContent.hair_color));
        ent.addPart("eye_color", new StringBody(requestContent.eye_color));

        ent.addPart("home_address", new StringBody(requestContent.home_address));
        ent.addPart("home_city", new StringBody(requestContent.home_city));
        ent.addPart("home_state", new StringBody(requestContent.home_state));
        ent.addPart("home_postal_code", new StringBody(requestContent.home_postal_code));
        ent.addPart("home_country_code", new StringBody(requestContent.home_country_code));

        ent.addPart("auto_make", new StringBody(requestContent.auto_make));
        ent.addPart("auto_model", new StringBody(requestContent.auto_model));
        ent.addPart("auto_color", new StringBody(requestContent.auto_color));
        ent.addPart("auto_year", new StringBody(requestContent.auto_year));
        ent.addPart("auto_license_number", new StringBody(requestContent.auto_license_number));
        ent.addPart("auto_license_state", new StringBody(requestContent.auto_license_state));

        ent.addPart("safe_word", new StringBody(requestContent.safe_word));
        ent.addPart("medic_alert_info", new StringBody(requestContent.medic_alert_info));
        ent.addPart("ada_considerations", new StringBody(requestContent.ada_considerations));

        if (path != null) {
            File profilePhoto = new File(path);
            ent.addPart("photo", new FileBody(profilePhoto, "image/jpeg"));
        }

        httpPost.setEntity(ent);

        HttpResponse response = httpClient.execute(httpPost);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
        // The whole body is parsed here, before the connection manager is shut down below.
        RegisterResponse registerResponse = gson.fromJson(new InputStreamReader(response.getEntity().getContent()), RegisterResponse.class);

        httpClient.getConnectionManager().shutdown();

        // Grab cookie from response on success, if we have no errors return the cookie
        if (registerResponse.errors == null && response.containsHeader("Set-Cookie")) {
            // Only the first Set-Cookie header is kept, as its name=value pair (attributes dropped).
            registerResponse.cookie = response.getHeaders("Set-Cookie")[0].getValue().split(";")[0];
        }

        return registerResponse;
    }

    /**
     * PUTs the profile to the user URL for uuid, authenticated by the given session cookie. The
     * form follows the registration layout, except that phone is always sent and there are no
     * password fields. Returns the profile Gson parses from the response body.
     */
    public static ProfileDetail updateProfile(String cookie, String uuid, ProfileDetail requestContent, String path) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPut httpPut = new HttpPut(String.format(USER, uuid));

        // Obtain CSRF token
        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        String token = requestCsrfString(requestFactory);

        // Build and add CSRF Token to cookie and header
        String cookieTemplate = CSRF_COOKIE + "=" + token + ";";
        // Same cookie layout as buildJsonRequest: the token cookie first, then the session cookie,
        // e.g. "csrftoken=T;S".
        httpPut.addHeader("cookie", cookieTemplate + cookie);
        httpPut.addHeader(CSRF_TOKEN, token);

        MultipartEntity ent = new MultipartEntity();
        ent.addPart("first_name", new StringBody(requestContent.first_name));
        ent.addPart("last_name", new StringBody(requestContent.last_name));
        ent.addPart("email", new StringBody(requestContent.email));
        ent.addPart("phone", new StringBody(requestContent.phone));

        String formatted = DateFormatter.formatDate(requestContent.date_of_birth, "yyyy-MM-dd HH:mm");
        ent.addPart("date_of_birth", new StringBody(formatted));

        ent.addPart("gender", new StringBody(requestContent.gender));
        ent.addPart("weight", new StringBody(requestContent.weight));
        ent.addPart("height", new StringBody(requestContent.height));
        ent.addPart("hair_color", new StringBody(requestContent.hair_color));
        ent.addPart("eye_color", new StringBody(requestContent.eye_color));

        ent.addPart("home_address", new StringBody(requestContent.home_address));
        ent.addPart("home_city", new StringBody(requestContent.home_city));
        ent.addPart("home_state", new StringBody(requestContent.home_state));
        ent.addPart("home_postal_code", new StringBody(requestContent.home_postal_code));
        ent.addPart("home_country_code", new StringBody(requestContent.home_country_code));

        ent.addPart("auto_make", new StringBody(requestContent.auto_make));
        ent.addPart("auto_model", new StringBody(requestContent.auto_model));
        ent.addPart("auto_color", new StringBody(requestContent.auto_color));
        ent.addPart("auto_year", new StringBody(requestContent.auto_year));
        ent.addPart("auto_license_number", new StringBody(requestContent.auto_license_number));
        ent.addPart("auto_license_state", new StringBody(requestContent.auto_license_state));

        ent.addPart("safe_word", new StringBody(requestContent.safe_word));
        ent.addPart("medic_alert_info", new StringBody(requestContent.medic_alert_info));
        ent.addPart("ada_considerations", new StringBody(requestContent.ada_considerations));

        if (path != null) {
            File profilePhoto = new File(path);
            ent.addPart("photo", new FileBody(profilePhoto, "image/jpeg"));
        }

        httpPut.setEntity(ent);

        HttpResponse response = httpClient.execute(httpPut);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
        ProfileDetail detailResponse = gson.fromJson(new InputStreamReader(response.getEntity().getContent()), ProfileDetail.class);
        httpClient.getConnectionManager().shutdown();

        return detailResponse;
    }

    /**
     * These three wrappers differ only in the MIME type passed on: video/mp4, image/jpeg or
     * audio/mp4.
     */
    public static int submitIncidentVideo(String cookie, String uuid, String path, int chunkNumber) throws ClientProtocolException, IOException {
        return submitIncidentFile(cookie, uuid, path, "video/mp4", chunkNumber);
    }

    public static int submitIncidentImage(String cookie, String uuid, String path, int chunkNumber) throws ClientProtocolException, IOException {
        return submitIncidentFile(cookie, uuid, path, "image/jpeg", chunkNumber);
    }

    public static int submitIncidentAudio(String cookie, String uuid, String path, int chunkNumber) throws ClientProtocolException, IOException {
        return submitIncidentFile(cookie, uuid, path, "audio/mp4", chunkNumber);
    }

    /**
     * Uploads one numbered chunk file for an incident. chunkNumber is sent as decimal text, so 3
     * becomes "3". The MIME type travels as a separate form field, while the file part uses
     * FileBody's default content type.
     */
    public static int submitIncidentFile(String cookie, String uuid, String path, String mimeString, int chunkNumber) throws ClientProtocolException, IOException {
        File mediaFile = new File(path);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(INCIDENT_MEDIA);

        // Obtain CSRF token
        HttpRequestFactory requestFactory = new NetHttpTransport().createRequestFactory();
        String token = requestCsrfString(requestFactory);

        // Build and add CSRF Token to cookie and header
        String cookieTemplate = CSRF_COOKIE + "=" + token + ";";
        httpPost.addHeader("cookie", cookieTemplate + cookie);
        httpPost.addHeader(CSRF_TOKEN, token);

        MultipartEntity ent = new MultipartEntity();
        ent.addPart("incident_uuid", new StringBody(uuid));
        ent.addPart("chunk_number", new StringBody(Integer.toString(chunkNumber)));
        ent.addPart("mime_type", new StringBody(mimeString));
        ent.addPart("file", new FileBody(mediaFile));

        httpPost.setEntity(ent);

        // The body is never read. The raw status code, such as 200 or 500, is returned for the
        // caller to judge success.
        HttpResponse response = httpClient.execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        httpClient.getConnectionManager().shutdown();

        return statusCode;
    }

    /**
     * Sends a GET to SESSION_INIT using the given factory, reads the JSON reply with Gson, and
     * returns its csrf_token field. Each call is its own round trip, so every API method above
     * makes two requests.
     */
    public static String requestCsrfString(HttpRequestFactory requestFactory) throws IOException {
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(SESSION_INIT)).setParser(new GsonFactory().createJsonObjectParser()).setRequestMethod("GET");
        InputStreamReader reader = new InputStreamReader(request.execute().getContent());
        SessionInitResponse sessionResponse = new Gson().fromJson(reader, SessionInitResponse.class);
        reader.close();
        return sessionResponse.csrf_token;
    }

}
