package org.calsalix.bqutils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A CalsaLix account: the username and password that the client sends
 * to the file manager servlet to log in or to create an account.
 */
public class BQUser implements Serializable {
    private String username;
    private char[] password;

    public BQUser(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * True only when the given characters are exactly this user's password.
     */
    public boolean checkPassword(char[] password) {
        return Arrays.equals(this.password, password);
    }
}
