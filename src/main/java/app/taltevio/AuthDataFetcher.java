/*
 * Builds an AuthData from the auth status string of the TalteVioService singleton. With no service
 * instance the result is FAILURE_HTS_NOT_BOUND. A null response gives SUCCESS_NO_DATA with no
 * token, either of two sentinel strings gives FAILURE_HTS_NOT_BOUND, and any other string becomes
 * the token with SUCCESS. Each call returns a new object.
 */
package app.taltevio;

import android.util.Log;

import app.taltevio.AuthData.AuthStatus;

public abstract class AuthDataFetcher {
    private final static String logTag = "m";

    protected AuthData fetchAuthData(){
        AuthData authData = new AuthData();
        if (TalteVioService.getInstance() != null) {
            Log.d(logTag, "getAuthData: returning response");
            String response = TalteVioService.getInstance().getAuthStatus();
            String token = null;
            AuthStatus status;
            if (response != null) {
                if (response.equals("HTS_NOT_AVAILABLE") || response.equals("NOT_BINDED"))
                    status = AuthStatus.FAILURE_HTS_NOT_BOUND;
                else {
                    token = response;
                    status = AuthStatus.SUCCESS;
                }
            } else {
                status = AuthStatus.SUCCESS_NO_DATA;
            }
            authData.setToken(token);
            authData.setStatus(status);
        } else {
            Log.d(logTag, "getAuthData: returning null");
            authData.setStatus(AuthStatus.FAILURE_HTS_NOT_BOUND);
        }
        return authData;
    }
}
