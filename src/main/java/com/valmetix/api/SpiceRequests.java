/*
 * Wraps each service endpoint as a RoboSpice request. Every request class extends ServiceRequest.
 * Its send builds and executes a JSON request through ValmetixApi and turns an
 * HttpResponseException into a ServiceException, and its read decodes the body with the shared
 * Gson into the declared result type and then disconnects. Most subclasses only keep their
 * constructor arguments and pass a verb, a URL filled from a ValmetixApi template by
 * String.format, the cookie and a body to call. Registration and profile update go to ValmetixApi
 * methods of their own instead, and login reads the Set-Cookie header between send and read.
 */
package com.valmetix.api;

import com.valmetix.api.model.AffiliateResponse;
import com.valmetix.api.model.ChangePasswordRequest;
import com.valmetix.api.model.ChangePasswordResponse;
import com.valmetix.api.model.Contact;
import com.valmetix.api.model.ContactResponse;
import com.valmetix.api.model.DeviceRequest;
import com.valmetix.api.model.DeviceResponse;
import com.valmetix.api.model.ForgotPasswordResponse;
import com.valmetix.api.model.GeofenceResponse;
import com.valmetix.api.model.IncidentListResponse;
import com.valmetix.api.model.LoginRequest;
import com.valmetix.api.model.LoginResponse;
import com.valmetix.api.model.OrgAutocompleteCollection;
import com.valmetix.api.model.OrgByProResponse;
import com.valmetix.api.model.ProfileDetail;
import com.valmetix.api.model.RegisterRequest;
import com.valmetix.api.model.RegisterResponse;
import com.valmetix.api.model.SubscriptionInfoResponse;
import com.valmetix.api.model.TimerDetailRequest;
import com.valmetix.api.model.TimerDetailResponse;
import com.valmetix.api.model.TimerRequest;
import com.valmetix.api.model.TimerResponse;
import com.valmetix.api.model.Tip;
import com.valmetix.api.model.TipResponse;
import com.valmetix.api.model.UnaffiliateResponse;
import com.valmetix.api.model.UnsubscribeResponse;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The RoboSpice requests the screens send. Each one calls its endpoint in ValmetixApi and returns
 * the model its listener casts to. An answer with a non-2xx status fails the request with a
 * ServiceException carrying the service's own message; RoboSpice hands it to the listener as the
 * cause of the SpiceException.
 */
public final class SpiceRequests {

    /** Dates travel as "yyyy-MM-dd HH:mm", as in ValmetixApi's multipart calls. */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();

    /**
     * Holds only the nested request types and GSON, so it is never instantiated.
     */
    private SpiceRequests() {
    }

    /**
     * A non-2xx answer. getMessage() is the "detail", "error" or "message" text of the JSON body,
     * else the body itself, else the status line.
     */
    public static class ServiceException extends IOException {
        public ServiceException(HttpResponseException e) {
            // The HTTP exception is kept as the cause, so its status code, headers and full
            // content stay reachable.
            super(messageOf(e), e);
        }

        /**
         * For example, {"detail":"Token expired"} gives "Token expired". {"errors":["x"]} has none
         * of the three keys, so the whole body is returned. An empty body with status 404 Not
         * Found gives "404 Not Found".
         */
        private static String messageOf(HttpResponseException e) {
            String content = e.getContent();
            // A body of only blanks counts as no body.
            if (content != null && !content.trim().isEmpty()) {
                try {
                    JsonElement json = JsonParser.parseString(content);
                    if (json.isJsonObject()) {
                        for (String key : new String[] {"detail", "error", "message"}) {
                            JsonElement value = json.getAsJsonObject().get(key);
                            // Only primitive values count; an object or array under one key moves
                            // the search on to the next key.
                            if (value != null && value.isJsonPrimitive()) {
                                return value.getAsString();
                            }
                        }
                    }
                } catch (JsonParseException notJson) {
                    // the body itself is the message
                }
                return content;
            }
            // Without a body, the message is the status code and reason, or only the code when
            // there is no reason, as in "HTTP 500".
            return e.getStatusMessage() != null ? e.getStatusCode() + " " + e.getStatusMessage() : "HTTP " + e.getStatusCode();
        }
    }

    /**
     * Base of the JSON requests. A refused request is not sent again: the service's answer is
     * final, and a repeated POST would repeat its effect.
     */
    public abstract static class ServiceRequest<T> extends SpiceRequest<T> {

        ServiceRequest(Class<T> resultType) {
            super(resultType);
            // Set in this base constructor, so every subclass gets it, including those that bypass
            // send.
            setRetryPolicy(null);
        }

        /**
         * Returns the response still open; the caller must pass it to read or disconnect it. Only
         * HTTP status errors are wrapped, and any other IOException passes through unchanged.
         */
        HttpResponse send(String verb, String url, String cookie, Object body) throws IOException {
            try {
                return ValmetixApi.buildJsonRequest(verb, url, cookie, body).execute();
            } catch (HttpResponseException e) {
                throw new ServiceException(e);
            }
        }

        /**
         * A response without content gives null, which listeners have to handle. Otherwise Gson
         * decodes in the response's charset into getResultType(), the class given to the
         * constructor. Because disconnect runs in finally, a decode error still frees the
         * connection.
         */
        T read(HttpResponse response) throws IOException {
            try {
                InputStream content = response.getContent();
                return content == null ? null : GSON.fromJson(new InputStreamReader(content, response.getContentCharset()), getResultType());
            } finally {
                response.disconnect();
            }
        }

        /**
         * The common path for requests that need neither headers nor multipart: send, then read.
         */
        T call(String verb, String url, String cookie, Object body) throws IOException {
            return read(send(verb, url, cookie, body));
        }
    }

    public static class LoginPost extends ServiceRequest<LoginResponse> {
        private final LoginRequest login;

        public LoginPost(LoginRequest login) {
            super(LoginResponse.class);
            this.login = login;
        }

        @Override
        public LoginResponse loadDataFromNetwork() throws Exception {
            // No cookie is sent, since login is what obtains one.
            HttpResponse response = send("POST", ValmetixApi.LOGIN, null, login);
            // Taken before read, because read disconnects the response.
            String setCookie = response.getHeaders().getFirstHeaderStringValue("Set-Cookie");
            LoginResponse result = read(response);
            // As in registration: the first Set-Cookie header, as its name=value pair.
            if (result != null && setCookie != null) {
                // For example, "sessionid=abc; Path=/; HttpOnly" becomes "sessionid=abc". Nothing
                // is set when the body decodes to null or the header is absent.
                result.cookie = setCookie.split(";")[0];
            }
            return result;
        }
    }

    public static class RegisterPost extends ServiceRequest<RegisterResponse> {
        private final RegisterRequest registration;
        private final String photoPath;

        public RegisterPost(RegisterRequest registration) {
            // A registration without a photo passes a null path.
            this(registration, null);
        }

        public RegisterPost(RegisterRequest registration, String photoPath) {
            super(RegisterResponse.class);
            this.registration = registration;
            this.photoPath = photoPath;
        }

        @Override
        public RegisterResponse loadDataFromNetwork() throws Exception {
            // Bypasses send and read, so the ServiceException wrapping and disconnect in this file
            // do not apply here; error handling is up to ValmetixApi.submitRegistration.
            return ValmetixApi.submitRegistration(registration, photoPath);
        }
    }

    public static class DevicePost extends ServiceRequest<DeviceResponse> {
        private final DeviceRequest device;
        /**
         * The session cookie the screen passes in. Only login and forgot-password send null
         * instead of a cookie.
         */
        private final String cookie;

        public DevicePost(DeviceRequest device, String cookie) {
            super(DeviceResponse.class);
            this.device = device;
            this.cookie = cookie;
        }

        @Override
        public DeviceResponse loadDataFromNetwork() throws Exception {
            // Registers the device; the DeviceRequest is the JSON body.
            return call("POST", ValmetixApi.USER_DEVICE, cookie, device);
        }
    }

    public static class ContactsGet extends ServiceRequest<ContactResponse> {
        private final String cookie;

        public ContactsGet(String cookie) {
            super(ContactResponse.class);
            this.cookie = cookie;
        }

        @Override
        public ContactResponse loadDataFromNetwork() throws Exception {
            // A GET with no body that lists the contacts.
            return call("GET", ValmetixApi.CONTACT, cookie, null);
        }
    }

    public static class ContactPost extends ServiceRequest<ContactResponse> {
        private final Contact contact;
        private final String cookie;

        public ContactPost(Contact contact, String cookie) {
            super(ContactResponse.class);
            this.contact = contact;
            this.cookie = cookie;
        }

        @Override
        public ContactResponse loadDataFromNetwork() throws Exception {
            // The new contact is posted to the CONTACT collection URL.
            return call("POST", ValmetixApi.CONTACT, cookie, contact);
        }
    }

    public static class ContactPut extends ServiceRequest<ContactResponse> {
        private final Contact contact;
        private final String cookie;

        public ContactPut(Contact contact, String cookie) {
            super(ContactResponse.class);
            this.contact = contact;
            this.cookie = cookie;
        }

        @Override
        public ContactResponse loadDataFromNetwork() throws Exception {
            // The contact's uuid fills the CONTACT_DETAIL template, and the whole contact is also
            // sent as the body, so every field it holds is sent.
            return call("PUT", String.format(ValmetixApi.CONTACT_DETAIL, contact.uuid), cookie, contact);
        }
    }

    /** Deactivates a contact: the contact, with is_active false, is PUT to its URL. */
    public static class ContactDelete extends ContactPut {
        public ContactDelete(Contact contact, String cookie) {
            // Given the same arguments, it makes exactly the request that ContactPut makes.
            super(contact, cookie);
        }
    }

    public static class ProfileDetailGet extends ServiceRequest<ProfileDetail> {
        private final String uuid;
        private final String cookie;

        public ProfileDetailGet(String uuid, String cookie) {
            super(ProfileDetail.class);
            this.uuid = uuid;
            this.cookie = cookie;
        }

        @Override
        public ProfileDetail loadDataFromNetwork() throws Exception {
            // The uuid fills the USER template.
            return call("GET", String.format(ValmetixApi.USER, uuid), cookie, null);
        }
    }

    public static class ProfileDetailPut extends ServiceRequest<ProfileDetail> {
        private final String uuid;
        private final String cookie;
        private final ProfileDetail profile;
        private final String photoPath;

        public ProfileDetailPut(String uuid, String cookie, ProfileDetail profile, String photoPath) {
            super(ProfileDetail.class);
            this.uuid = uuid;
            this.cookie = cookie;
            this.profile = profile;
            this.photoPath = photoPath;
        }

        @Override
        public ProfileDetail loadDataFromNetwork() throws Exception {
            // Like registration, this goes through ValmetixApi's own method rather than call, so
            // that method does its own error handling and disconnecting.
            return ValmetixApi.updateProfile(cookie, uuid, profile, photoPath);
        }
    }

    public static class ChangePasswordPost extends ServiceRequest<ChangePasswordResponse> {
        private final ChangePasswordRequest change;
        private final String userUuid;
        private final String cookie;

        public ChangePasswordPost(ChangePasswordRequest change, String userUuid, String cookie) {
            super(ChangePasswordResponse.class);
            this.change = change;
            this.userUuid = userUuid;
            this.cookie = cookie;
        }

        @Override
        public ChangePasswordResponse loadDataFromNetwork() throws Exception {
            // The user's uuid fills the PASSWORD_RESET template, and the change request is the
            // body.
            return call("POST", String.format(ValmetixApi.PASSWORD_RESET, userUuid), cookie, change);
        }
    }

    /** Asks for a password reset; the body is {"email": email}. */
    public static class ForgotPasswordPut extends ServiceRequest<ForgotPasswordResponse> {
        private final String email;

        public ForgotPasswordPut(String email) {
            super(ForgotPasswordResponse.class);
            this.email = email;
        }

        @Override
        public ForgotPasswordResponse loadDataFromNetwork() throws Exception {
            // Sent without a cookie; the map holds the single email entry.
            return call("PUT", ValmetixApi.PASSWORD_FORGOT, null, Collections.singletonMap("email", email));
        }
    }

    public static class OrgByProCodeGet extends ServiceRequest<OrgByProResponse> {
        private final String code;
        private final String cookie;

        public OrgByProCodeGet(String code, String cookie) {
            super(OrgByProResponse.class);
            this.code = code;
            this.cookie = cookie;
        }

        @Override
        public OrgByProResponse loadDataFromNetwork() throws Exception {
            // The pro code fills the ORG_BY_PRO_CODE template as it is given.
            return call("GET", String.format(ValmetixApi.ORG_BY_PRO_CODE, code), cookie, null);
        }
    }

    public static class OrgAutocompleteGet extends ServiceRequest<OrgAutocompleteCollection> {
        private final String text;
        private final String cookie;

        public OrgAutocompleteGet(String text, String cookie) {
            super(OrgAutocompleteCollection.class);
            this.text = text;
            this.cookie = cookie;
        }

        @Override
        public OrgAutocompleteCollection loadDataFromNetwork() throws Exception {
            // The typed text fills the ORG_AUTOCOMPLETE template as it is given.
            return call("GET", String.format(ValmetixApi.ORG_AUTOCOMPLETE, text), cookie, null);
        }
    }

    /** Links the user to an organisation; with a pro code the body is {"pro_code": code}. */
    public static class OrganizationPut extends ServiceRequest<AffiliateResponse> {
        private final String uuid;
        private final String cookie;
        private final String proCode;

        public OrganizationPut(String uuid, String cookie) {
            // Without a pro code, the PUT carries no body.
            this(uuid, cookie, null);
        }

        public OrganizationPut(String uuid, String cookie, String proCode) {
            super(AffiliateResponse.class);
            this.uuid = uuid;
            this.cookie = cookie;
            this.proCode = proCode;
        }

        @Override
        public AffiliateResponse loadDataFromNetwork() throws Exception {
            return call("PUT", String.format(ValmetixApi.AFFILIATE, uuid), cookie,
                    proCode == null ? null : Collections.singletonMap("pro_code", proCode));
        }
    }

    public static class UnaffiliatePut extends ServiceRequest<UnaffiliateResponse> {
        private final String uuid;
        private final String cookie;

        public UnaffiliatePut(String uuid, String cookie) {
            super(UnaffiliateResponse.class);
            this.uuid = uuid;
            this.cookie = cookie;
        }

        @Override
        public UnaffiliateResponse loadDataFromNetwork() throws Exception {
            // A PUT with no body to the UNAFFILIATE URL for the given uuid.
            return call("PUT", String.format(ValmetixApi.UNAFFILIATE, uuid), cookie, null);
        }
    }

    public static class IncidentListGet extends ServiceRequest<IncidentListResponse> {
        private final String cookie;

        public IncidentListGet(String cookie) {
            super(IncidentListResponse.class);
            this.cookie = cookie;
        }

        @Override
        public IncidentListResponse loadDataFromNetwork() throws Exception {
            // The incident history comes from the HISTORY URL.
            return call("GET", ValmetixApi.HISTORY, cookie, null);
        }
    }

    public static class SubscriptionInfoGet extends ServiceRequest<SubscriptionInfoResponse> {
        private final String cookie;

        public SubscriptionInfoGet(String cookie) {
            super(SubscriptionInfoResponse.class);
            this.cookie = cookie;
        }

        @Override
        public SubscriptionInfoResponse loadDataFromNetwork() throws Exception {
            return call("GET", ValmetixApi.SUBSCRIPTION_INFO, cookie, null);
        }
    }

    /** Validates a purchase; the body is {"product_id": productId, "purchase_token": purchaseToken}. */
    public static class ValidateSubscriptionPost extends ServiceRequest<SubscriptionInfoResponse> {
        /**
         * Filled once in the constructor; the order of the HashMap entries does not matter in a
         * JSON object.
         */
        private final Map<String, String> purchase = new HashMap<String, String>();
        private final String cookie;

        public ValidateSubscriptionPost(String productId, String purchaseToken, String cookie) {
            super(SubscriptionInfoResponse.class);
            purchase.put("product_id", productId);
            purchase.put("purchase_token", purchaseToken);
            this.cookie = cookie;
        }

        @Override
        public SubscriptionInfoResponse loadDataFromNetwork() throws Exception {
            // The answer uses the same model as SubscriptionInfoGet, so a listener reads
            // subscribed the same way from either request.
            return call("POST", ValmetixApi.VALIDATE_SUBSCRIPTION, cookie, purchase);
        }
    }

    public static class UnsubscribeDelete extends ServiceRequest<UnsubscribeResponse> {
        private final String cookie;

        public UnsubscribeDelete(String cookie) {
            super(UnsubscribeResponse.class);
            this.cookie = cookie;
        }

        @Override
        public UnsubscribeResponse loadDataFromNetwork() throws Exception {
            // A DELETE with no body to the UNSUBSCRIBE URL.
            return call("DELETE", ValmetixApi.UNSUBSCRIBE, cookie, null);
        }
    }

    public static class TimerPost extends ServiceRequest<TimerResponse> {
        private final TimerRequest timer;
        private final String cookie;

        public TimerPost(TimerRequest timer, String cookie) {
            super(TimerResponse.class);
            this.timer = timer;
            this.cookie = cookie;
        }

        @Override
        public TimerResponse loadDataFromNetwork() throws Exception {
            // Creates a timer; the TimerRequest is the body.
            return call("POST", ValmetixApi.TIMER, cookie, timer);
        }
    }

    public static class TimerDetailPut extends ServiceRequest<TimerDetailResponse> {
        private final TimerDetailRequest detail;
        private final String timerUuid;
        private final String cookie;

        public TimerDetailPut(TimerDetailRequest detail, String timerUuid, String cookie) {
            super(TimerDetailResponse.class);
            this.detail = detail;
            this.timerUuid = timerUuid;
            this.cookie = cookie;
        }

        @Override
        public TimerDetailResponse loadDataFromNetwork() throws Exception {
            // The timer uuid fills the TIMER_DETAIL template, and the detail is the body.
            return call("PUT", String.format(ValmetixApi.TIMER_DETAIL, timerUuid), cookie, detail);
        }
    }

    public static class GeofenceGet extends ServiceRequest<GeofenceResponse> {
        private final String cookie;
        private final float lat;
        private final float lng;

        public GeofenceGet(String cookie, float lat, float lng) {
            super(GeofenceResponse.class);
            this.cookie = cookie;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public GeofenceResponse loadDataFromNetwork() throws Exception {
            // lat and lng are put into the GEOFENCE_LIST template by String.format, so their text
            // follows that template's conversions.
            return call("GET", String.format(ValmetixApi.GEOFENCE_LIST, lat, lng), cookie, null);
        }
    }

    public static class TipPost extends ServiceRequest<TipResponse> {
        private final Tip tip;
        private final String cookie;

        public TipPost(Tip tip, String cookie) {
            super(TipResponse.class);
            this.tip = tip;
            this.cookie = cookie;
        }

        @Override
        public TipResponse loadDataFromNetwork() throws Exception {
            // Submits a tip; the Tip is the JSON body.
            return call("POST", ValmetixApi.SUBMIT_TIP, cookie, tip);
        }
    }
}
