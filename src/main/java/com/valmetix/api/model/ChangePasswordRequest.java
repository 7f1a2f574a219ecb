/*
 * Holds the current password and the new one typed twice, set by the constructor in that order;
 * nothing here checks that both new entries match.
 */
package com.valmetix.api.model;

/**
 * Body of the change-password POST.
 */
public class ChangePasswordRequest {
    public String current_password;
    public String new_password;
    public String confirm_password;

    public ChangePasswordRequest(String currentPassword, String newPassword, String confirmPassword) {
        this.current_password = currentPassword;
        this.new_password = newPassword;
        this.confirm_password = confirmPassword;
    }
}
