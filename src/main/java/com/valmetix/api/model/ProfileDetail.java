package com.valmetix.api.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The user's profile (user/<uuid>/). Read as JSON, sent back as multipart by
 * ValmetixApi.updateProfile. errors is null unless the service refused the update.
 */
public class ProfileDetail {
    public String first_name;
    public String last_name;
    public String email;
    public String phone;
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
    public String photo_url;
    public String organization_name;
    public String organization_uuid;
    public Map<String, List<String>> errors;
}
