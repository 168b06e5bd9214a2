/*
 * Mutable holder whose public fields carry the four values together. The no-argument constructor
 * leaves every field at zero, so a caller must set each field it relies on.
 */
package com.valtalio.dynamic_defense.util;

/**
 * The four password management values of the policy: password life in days, password history,
 * maximum failed attempts and screen timeout in minutes.
 */
public class PasswordManagementValues {
    public int passLife;
    public int passHistory;
    public int passMaxFail;
    public int screenTimeout;

    public PasswordManagementValues() {
    }

    public PasswordManagementValues(int passLife, int passHistory, int passMaxFail, int screenTimeout) {
        this.passLife = passLife;
        this.passHistory = passHistory;
        this.passMaxFail = passMaxFail;
        this.screenTimeout = screenTimeout;
    }
}
