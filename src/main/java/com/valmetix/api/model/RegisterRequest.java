/*
 * A plain holder with no constructor or checks: the caller fills the personal, home address,
 * vehicle and safety fields one by one before it is sent.
 */
package com.valmetix.api.model;

import java.util.Date;

/**
 * The registration form, sent as multipart by ValmetixApi.submitRegistration.
 */
public class RegisterRequest {
    public String first_name;
    public String last_name;
    public String phone;
    public String email;
    public String password;
    /**
     * Sent as typed beside password; nothing in this class compares the two.
     */
    public String confirm_password;
    /**
     * A Date rather than text, unlike every other field here.
     */
    public Date date_of_birth;
    public String gender;
    public String weight;
    public String height;
    public String hair_color;
    public String eye_color;
    public String home_address;
    public String home_city;
    public String home_state;
    public String home_postal_code;
    public String home_country_code;
    public String auto_make;
    public String auto_model;
    public String auto_color;
    public String auto_year;
    public String auto_license_number;
    public String auto_license_state;
    public String safe_word;
    public String medic_alert_info;
    public String ada_considerations;
}
