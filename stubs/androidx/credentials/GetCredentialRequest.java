/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials.GetCredentialRequest): the options a
 * sign-in asks for; at least one is needed.
 */
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = Collections.unmodifiableList(credentialOptions);
    }

    public List<CredentialOption> getCredentialOptions() {
        return credentialOptions;
    }

    /**
     * Takes only credential options; the real builder can also set an origin and other
     * preferences.
     */
    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            if (options.isEmpty()) {
                throw new IllegalArgumentException("credentialOptions should not be empty");
            }
            return new GetCredentialRequest(new ArrayList<>(options));
        }
    }
}
