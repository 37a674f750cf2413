package com.pririria.adlocus.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Returns the credentials fixed at construction for every authentication challenge.
 */
final class BasicAuthenticator extends Authenticator {

    private final String username;
    private final String password;
    final HttpRequest2 owner;

    BasicAuthenticator(HttpRequest2 instance, final String id, final String passwd) {
        super();
        this.owner = instance;
        this.username = id;
        this.password = passwd;
    }

    @Override
    protected final PasswordAuthentication getPasswordAuthentication() {
        // Throws if password is null; the only caller shown checks that both are non-null.
        PasswordAuthentication authentication = new PasswordAuthentication(
                this.username, this.password.toCharArray());
        return authentication;
    }
}
