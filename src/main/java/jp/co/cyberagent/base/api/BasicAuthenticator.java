/*
 * java.net Authenticator that answers credential requests from a per-host map filled by
 * setAuthorize.
 */
package jp.co.cyberagent.base.api;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

class BasicAuthenticator extends Authenticator {
    private final Map<String, PasswordAuthentication> mAuthMap = new HashMap<>();

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        final InetAddress address = getRequestingSite();
        final String host = address != null ? address.getHostName() : null;
        // Returns no credentials when the requesting site or its host name is unknown, or when the
        // host was never registered.
        return host != null ? mAuthMap.get(host) : null;
    }

    public void setAuthorize(String host, String username, String password) {
        if (host == null || username == null || password == null) {
            return;
        }

        // A later call for the same host replaces the earlier credentials.
        mAuthMap.put(host, new PasswordAuthentication(username, password.toCharArray()));
    }
}
