package com.evleren.panel.server.core.authentication;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A PBX's JSON answer to a UserAuth post: a status of "true" means the credentials were accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse {
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }
}
