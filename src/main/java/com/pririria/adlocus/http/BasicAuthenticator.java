/*
 * Supplies a fixed username and password whenever the platform's Authenticator is asked for
 * credentials. HttpRequest2 installs it as the process-wide default before sending a request that
 * carries credentials.
 */
package com.pririria.adlocus.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class BasicAuthenticator extends Authenticator {

    private final String username;
    private final String password;
    final HttpRequest2 owner;

    BasicAuthenticator(HttpRequest2 owner, final String username, final String password) {
        super();
        this.owner = owner;
        this.username = username;
        this.password = password;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        // A new char array is built from the stored password on every call.
        return new PasswordAuthentication(
                this.username, this.password.toCharArray());
    }
}
