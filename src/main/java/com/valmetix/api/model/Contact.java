package com.valmetix.api.model;

/**
 * An emergency contact of the user. uuid is set by the service; is_active false deactivates the
 * contact (ContactDelete). Null fields are left out of the JSON.
 */
public class Contact {
    public String uuid;
    public String user_uuid;
    public String first_name;
    public String last_name;
    public String email;
    public String phone;
    public Boolean is_active;

    public Contact(String userUuid, String firstName, String lastName, String email, String phone) {
        this.user_uuid = userUuid;
        this.first_name = firstName;
        this.last_name = lastName;
        this.email = email;
        this.phone = phone;
    }

    /**
     * A contact needs a first and a last name and a way to reach them: a phone number or an email
     * address, and a given email address must look like one. Appends one line per problem to
     * errors and returns whether there was none.
     */
    public static boolean isValidContact(Contact contact, StringBuilder errors) {
        int start = errors.length();
        if (isBlank(contact.first_name)) {
            line(errors, start, "First name is required.");
        }
        if (isBlank(contact.last_name)) {
            line(errors, start, "Last name is required.");
        }
        if (isBlank(contact.phone) && isBlank(contact.email)) {
            line(errors, start, "A phone number or an email address is required.");
        }
        if (!isBlank(contact.email) && !contact.email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            line(errors, start, "Email address is not valid.");
        }
        return errors.length() == start;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static void line(StringBuilder errors, int start, String message) {
        if (errors.length() > start) {
            errors.append('\n');
        }
        errors.append(message);
    }
}
