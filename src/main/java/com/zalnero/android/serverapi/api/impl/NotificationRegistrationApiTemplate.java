/*
 * Calls the server's notification endpoints: one registers for notification updates and one pushes
 * a message to a latitude/longitude box. Each call first checks roles through the
 * AuthorisationChecker, which throws before any request when the role is missing. Registration
 * retries a failed post up to five attempts and returns the outcome as a boolean. The region push
 * makes a single attempt and returns either the server's string reply or the exception message.
 */
package com.zalnero.android.serverapi.api.impl;

import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.serverapi.api.client.NotificationRegistrationApi;
import com.zalnero.generaldatatypes.PiggybackWrapper;
import com.zalnero.notification.NotificationRegisterDTO;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class NotificationRegistrationApiTemplate implements NotificationRegistrationApi {
    int MAX_TRIES = 1;

    private RestTemplate restTemplate;
    RestTemplate fileuploadtemplate;
    AuthorisationChecker authorisationChecker;
    String revealserver;

    public NotificationRegistrationApiTemplate(AuthorisationChecker authorisationChecker, RestTemplate restTemplate, boolean isAuthorizedForUser, int maxTries, String revealserverlocation) {
        this.restTemplate = restTemplate;
        this.fileuploadtemplate = restTemplate;
        this.MAX_TRIES = maxTries;
        this.authorisationChecker = authorisationChecker;
        this.revealserver = revealserverlocation;
    }

    @Override
    public boolean registerNotificationUpdate(NotificationRegisterDTO notificationRegister) {
        // Either an authenticated client or an authenticated user may register.
        authorisationChecker.hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_CLIENT, AuthorisationTypes.AUTHENTICATED_USER});
        boolean success = false;
        int tries = 0;
        while(!success) {
            try {
                restTemplate.postForObject(revealserver + "notification/register/update", notificationRegister, StringReturnWrapper.class);
                success = true;
            } catch (RestClientException e) {
                // Give up after five failed attempts
                if(++tries > 4) {
                    // Breaking leaves success false, which becomes the return value. Example: five
                    // failures make tries 1 to 5, and only the fifth (5 > 4) exits, skipping the
                    // pause.
                    break;
                }
                // The pause runs only between attempts, and an interrupt is ignored.
                try {	//Wait for the network to come back up
                    Thread.sleep(1500);
                } catch (Exception ee) { }
            }
        }
        return success;
    }

    @Override
    public String pushNotificationToGeoRegion(Double minLat, Double minLon, Double maxLat, Double maxLon, String message) {
        // Pushing requires an authenticated user, so an authenticated client alone is refused
        // here.
        authorisationChecker.hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_USER});
        String waiting_on_server = null;
        try {
            // The coordinates and message fill the URI template variables in order, so
            // RestTemplate encodes them into the query. The request body is null and the reply is
            // read as a plain String.
            waiting_on_server = restTemplate.postForObject(revealserver + "notification/region/push" + "?minLat={minLat}&minLon={minLon}&maxLat={maxLat}&maxLon={maxLon}&message={message}",
                    null, String.class, minLat, minLon, maxLat, maxLon, message);
        } catch (RestClientException e) {
            e.printStackTrace();
            // On failure the exception message is returned in place of the reply, so the same
            // String carries both outcomes.
            return e.getMessage();
        }
        return waiting_on_server;
    }

    /**
     * Dummy bean in order to use the generic postForObject to handle responses.
     */
    private static class StringReturnWrapper extends PiggybackWrapper<String> {
        /**
         * Gives postForObject a concrete type to read the registration reply into, and that reply
         * is never used.
         */
        public StringReturnWrapper() {
            super("");
        }
    }
}
