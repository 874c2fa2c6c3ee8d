/*
 * Connects an Android activity's Facebook sign-in to a remote auth web service for login,
 * registration, account linking and terms acceptance. Each doFb action records which flow is
 * pending in currentRequestedMethod. Without a Facebook access token, the action opens the SDK
 * login dialog, and the callback registered in the constructor calls the same action again once
 * login succeeds. With a token, the action fetches the user's profile through a Graph "me"
 * request, builds a query string from it and passes it to sendRequest, which sends a Volley GET or
 * POST to webServiceURL. A callback code routes each response to one of the abstract result
 * methods a subclass supplies, and exceptions in the callbacks, SDK login errors and Volley errors
 * end in facebookGenericError.
 */
package login.facebook.com.facebookloginsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses implement the five result hooks; an instance is bound to one activity and one
 * CallbackManager for its life.
 */
public abstract class FacebookInterface {

    /**
     * Base address of the auth script; each request's query string is appended to it directly.
     */
    private String webServiceURL;
    private Activity _this;
    /**
     * Flow the SDK login callback should resume. Each doFb action sets it, and sendRequest resets
     * it to 0, so a later login success matches no case.
     */
    private int currentRequestedMethod;
    private String clientType;
    private String lang;

    /**
     * Codes handed to sendRequest to pick the result hook; acceptTerms passes
     * CALLBACK_ACCEPT_TERMS only there and never stores it in currentRequestedMethod.
     */
    private final static int CALLBACK_LOGIN = 625;
    private final static int CALLBACK_REGISTER = 626;
    private final static int CALLBACK_LINKING = 627;
    private final static int CALLBACK_ACCEPT_TERMS = 628;

    /**
     * Linking credentials kept so onSuccess can retry doFbAccountLinking with the same values once
     * a token exists.
     */
    private String _tempUsername, _tempPassword;

    /**
     * The SDK callback must be registered before any doFb action runs, since a login started by
     * those actions reports back only through it.
     */
    public FacebookInterface(String enviroment,String lang,String clientType, Activity activity, CallbackManager callbackManager) {

         _this = activity;
        this.clientType = clientType;
        this.lang = lang;
        webServiceURL = "https://facebook-connect." + enviroment + "/fbAuth.php";

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Re-runs the pending action, which now takes the Graph branch instead of
                        // opening the dialog again; a state of 0 matches no case and does nothing.
                        switch (currentRequestedMethod) {
                            case CALLBACK_LOGIN:
                                doFbLogin();
                                break;
                            case CALLBACK_REGISTER:
                                doFbRegistration();
                                break;
                            case CALLBACK_LINKING:
                                doFbAccountLinking(_tempUsername, _tempPassword);
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only logs; no result hook is called, so the subclass is not
                        // told.
                        Log.i("fblogin canceled", "user canceled fb popup");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i("fblogin error", exception.getMessage());
                        // Null is passed because no server response exists on this path.
                        facebookGenericError(null);
                    }
                });
    }

    public void doFbLogin() {
        currentRequestedMethod = CALLBACK_LOGIN;
        // Without a token, the LoginManager session is logged out before prompting, and this
        // method runs again from onSuccess after the user signs in.
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(_this, Arrays.asList("public_profile", "email", "user_birthday"));
        } else {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            try {
                                // For Facebook id 12345 and clientType "android" the query starts
                                // "?fbUser=SU12345&clientType=android".
                                String requestStr = "?fbUser=SU" + user.getString("id");
                                requestStr += "&clientType=" + clientType;
                                requestStr += "&shortLifeToken=" + AccessToken.getCurrentAccessToken().getToken();
                                // A null body makes sendRequest use GET.
                                sendRequest(requestStr, null, CALLBACK_LOGIN);
                            } catch (Exception e) {
                                Log.i("Excep", e.getMessage());
                                // A missing field or JSON error in the profile ends the flow with
                                // a generic error.
                                facebookGenericError(null);
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Login reads only id from these fields; registration uses the name, birthday, email
            // and gender as well.
            parameters.putString("fields", "first_name,last_name,birthday,email,gender,id,third_party_id");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    public void doFbRegistration() {
        currentRequestedMethod = CALLBACK_REGISTER;
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(_this,
                    Arrays.asList("public_profile", "email", "user_birthday"));
        } else {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            try {
                                // A birthday shared without its year, or only its year, counts as missing
                                if (user.isNull("birthday") || user.getString("birthday").split("/").length != 3 || user.isNull("first_name") || user.isNull("last_name") || user.isNull("email")) {
                                    // Drops the app's granted permissions and, if that succeeds,
                                    // shows an alert; no result hook is called on this path.
                                    revokePermissions();
                                } else {
                                    String requestStr = "?method=register&username=SU" + user.getString("id");
                                    requestStr += "&clientType=" + clientType;
                                    // convertDate reorders the parts, so "07/04/1990" becomes
                                    // "1990-07-04".
                                    requestStr += "&birthDate=" + convertDate(user.getString("birthday"));
                                    requestStr += "&firstName=" + encode(user.getString("first_name"));
                                    requestStr += "&lastName=" + encode(user.getString("last_name"));
                                    requestStr += "&email=" + encode(user.getString("email"));
                                    // Any gender other than exactly "female", including a missing
                                    // one, maps to "M".
                                    String title = user.isNull("gender") || !user.getString("gender").equals("female") ? "M" : "F";
                                    requestStr += "&title=" + title;
                                    requestStr += "&shortLifeToken=" + AccessToken.getCurrentAccessToken().getToken();
                                    sendRequest(requestStr, null, CALLBACK_REGISTER);
                                }
                            } catch (Exception e) {
                                Log.i("Excep", e.getMessage());
                                facebookGenericError(null);
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "first_name,last_name,birthday,email,gender,id,third_party_id");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    public void doFbAccountLinking(String username, String password) {
        currentRequestedMethod = CALLBACK_LINKING;
        // Stored before the token check so the login callback can hand them back.
        _tempPassword = password;
        _tempUsername = username;
        if (AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(_this, Arrays.asList("public_profile", "email", "user_birthday"));
        } else {
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            try {
                                String requestStr = "?method=linking&fbUser=SU" + user.getString("id");
                                // URL-encoded, so a username "a b@x" is sent as "a+b%40x".
                                requestStr += "&username=" + encode(_tempUsername);
                                requestStr += "&clientType=" + clientType;
                                requestStr += "&lang=" + lang;
                                requestStr += "&shortLifeToken=" + AccessToken.getCurrentAccessToken().getToken();

                                // The password goes in the POST body, out of the address
                                sendRequest(requestStr, "password=" + encode(_tempPassword), CALLBACK_LINKING);
                            } catch (Exception e) {
                                Log.i("Excep", e.getMessage());
                                facebookGenericError(null);
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "first_name,last_name,birthday,email,gender,id,third_party_id");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Needs no Facebook token or Graph call; it sends the session details straight to the service,
     * though sendRequest still resets currentRequestedMethod to 0.
     */
    public void acceptTerms(String username, String sessionToken, String termsVersion) {
        String requestStr = "?method=acceptTerms&username=" + encode(username);
        requestStr += "&sessionToken=" + encode(sessionToken);
        requestStr += "&clientType=" + clientType;
        requestStr += "&lang=" + lang;
        requestStr += "&termsVersion=" + termsVersion;

        sendRequest(requestStr, null, CALLBACK_ACCEPT_TERMS);
    }

    // Escapes a value for use in the request query string or form body
    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the text "null" instead of throwing; every
            // Java platform must support UTF-8, so the raw-value fallback is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Expects exactly three slash-separated parts, which the registration check confirms first;
     * the month/day/year order becomes year-month-day with no padding or range checks.
     */
    private String convertDate(String facebookFormat) {
        String convertedDate = "";
        String dateArray[];
        dateArray = facebookFormat.split("/");
        convertedDate = dateArray[2] + "-" + dateArray[0] + "-" + dateArray[1];
        return convertedDate;
    }

    private void revokePermissions() {
        // A DELETE on /me/permissions with the current token.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/permissions",
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        boolean success;
                        try {
                            // A missing or non-boolean success field counts as failure, and then
                            // no dialog appears.
                            success = response.getJSONObject().getBoolean("success");
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            success = false;
                        }
                        if (success && response.getError() == null) {
                            // The dialog can't be dismissed by back or an outside touch; its only
                            // button just closes it.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                            builder.setMessage(_this.getString(R.string.alert_need_permissions))
                                    .setCancelable(false)
                                    .setPositiveButton(_this.getString(R.string.ok_fb_login),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
        ).executeAsync();
    }

    // A form body, when given, is POSTed with the request
    private void sendRequest(String actionURL, final String body, final int neededCallback) {
        // Cleared first so a later SDK login success does not re-run the flow that just sent this
        // request.
        currentRequestedMethod = 0;
        String requestURL = webServiceURL + actionURL;
        // A new queue per request; each listener stops it after its single response.
        final RequestQueue queue = Volley.newRequestQueue(_this);
        // Only linking supplies a body, so it alone is POSTed; login, registration and acceptTerms
        // use GET.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(body == null ? Request.Method.GET : Request.Method.POST, requestURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        try {
                            // neededCallback was captured when the request was sent; an exception
                            // thrown by a result hook is caught below and reported as a generic
                            // error.
                            switch (neededCallback) {
                                case CALLBACK_LOGIN:
                                    facebookLoginResult(response);
                                    break;
                                case CALLBACK_REGISTER:
                                    facebookRegisterResult(response);
                                    break;
                                case CALLBACK_ACCEPT_TERMS:
                                    facebookAcceptTermsResult(response);
                                    break;
                                case CALLBACK_LINKING:
                                    facebookLinkingResult(response);
                                    break;
                                default:
                                    // An unknown code hands the raw response to the error hook.
                                    facebookGenericError(response);
                                    break;
                            }
                        } catch (Exception e) {
                            facebookGenericError(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                queue.stop();
                Log.e("LOG", e.toString());
                facebookGenericError(null);
            }
        }) {
            @Override
            public byte[] getBody() {
                // Replaces the JSON body JsonObjectRequest would send (none here, since null was
                // passed) with the form text; it stays null for GET.
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                // The content type describes the form body and matters only when one is sent.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Called by Volley on the main thread with the server's JSON; an exception thrown here becomes
     * facebookGenericError(null).
     */
    public abstract void facebookLoginResult(JSONObject response);

    public abstract void facebookRegisterResult(JSONObject response);

    public abstract void facebookAcceptTermsResult(JSONObject response);

    public abstract void facebookLinkingResult(JSONObject response);

    /**
     * Receives null for failures on the device and the server's JSON only when a response arrives
     * for an unrouted code.
     */
    public abstract void facebookGenericError(JSONObject response);

}
