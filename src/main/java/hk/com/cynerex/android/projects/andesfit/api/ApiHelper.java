/*
 * Sends the app's requests to the server API and returns a response object of the requested type,
 * or null when no body or error object results. Each public endpoint method appends a fixed path
 * to the base URL from AppSetting and calls post(). post() checks connectivity, builds a
 * RestTemplate through RestHelper, sends the request as JSON with app headers, and keeps the body
 * only for status 200 or 202. Lost connectivity and thrown exceptions become synthetic failed
 * responses built by createErrorObject with codes 9001, 9002 or 9000. translateErrorMessage maps
 * those codes and some server codes to string resources, and preprocessError handles the
 * expired-token code 402.
 */
package hk.com.cynerex.android.projects.andesfit.api;

import android.content.Context;
import android.util.Log;

import hk.com.cynerex.android.projects.andesfit.MainApplication;
import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.api.request.BaseRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.CheckpointCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalCurrentRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalListRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalNotificationRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.GoalStopRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureCreateRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.MeasureDeltaRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.ReportPrepareProfileReportRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserConnectFacebookRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserDisconnectFacebookRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserExtendTokenRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileDeleteRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileRetrieveRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSaveRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserProfileSetDefaultRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserRecoverPasswordRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserSignInRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserSignInWithFacebookRequest;
import hk.com.cynerex.android.projects.andesfit.api.request.UserSignUpRequest;
import hk.com.cynerex.android.projects.andesfit.api.response.AddCheckpointResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.BaseResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.GoalAddResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.GoalListResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.GoalNotificationResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.MeasureCreateResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.MeasureDeltaResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.ReportPrepareProfileReportResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserExtendTokenResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileRetrieveResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileSaveResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserProfileSetDefaultResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserRecoverPasswordResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserSignInResponse;
import hk.com.cynerex.android.projects.andesfit.api.response.UserSignUpResponse;
import hk.com.cynerex.android.projects.andesfit.setting.AppSetting;
import hk.com.cynerex.android.projects.andesfit.setting.AuthenticatedUser;
import hk.com.cynerex.android.projects.andesfit.util.NetworkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();
    /**
     * Created on the first getInstance call and then returned to every caller.
     */
    private static ApiHelper instance;

    /**
     * Captured once in the constructor and used for the connectivity check and for localized error
     * text.
     */
    private Context context;

    public static ApiHelper getInstance() {
        if (instance == null) {
            instance = new ApiHelper();
        }

        return instance;
    }

    private ApiHelper() {
        // The helper keeps the application-wide context from MainApplication, not a context handed
        // in by a caller.
        context = MainApplication.getAppContext();
    }

    /**
     * Returns true only for error code 402, after marking the stored user's token expired and then
     * broadcasting the expiry, in that order; any other code, such as 401, returns false and
     * changes nothing.
     */
    public boolean preprocessError(BaseResponse response) {
        // 402: the access token has expired
        if (response.getErrorCode() == 402) {
            AuthenticatedUser.getInstance().updateOnTokenExpired();
            MainApplication.broadcastTokenExpired();
            return true;
        }

        return false;
    }

    /**
     * Same flow as post() but issues a GET with no body or custom headers; uriVariables fill any
     * {name} placeholders in methodPath.
     */
    private <T extends BaseResponse> T get(String methodPath, Class<T> type, Map<String, ?> uriVariables) {
        T responseObj = null;
        // Plain concatenation with no separator added, so the base URL must end with the slash
        // that goes before paths such as users/signIn.
        String url = AppSetting.getInstance().getApiBaseUrl() + methodPath;

        try {
            // When offline, no request is attempted and the caller gets a failed response with
            // code 9001 and the localized no-network text.
            if (!NetworkUtil.isNetworkConnected(context)) {
                responseObj = createErrorObject(type,
                        9001,
                        context.getString(R.string.error_no_network_connection));
            }
            else {
                // Only the Gson and String converters are added on top of the template's defaults.
                RestTemplate restTemplate = RestHelper.getRestTemplate(true,
                        false, false, true);

                ResponseEntity<T> responseEnity = restTemplate.getForEntity(url, type, uriVariables);
                // Any other success status, for example 204, leaves responseObj null.
                // RestTemplate's default error handler throws for 4xx and 5xx, so those statuses
                // reach the generic catch below as 9000.
                if (responseEnity != null &&
                        (responseEnity.getStatusCode() == HttpStatus.OK || responseEnity.getStatusCode() == HttpStatus.ACCEPTED))
                    responseObj = responseEnity.getBody();
            }
        }
        catch (ResourceAccessException rae) {
            // RestTemplate raises ResourceAccessException for I/O failures such as timeouts,
            // refused connections or handshake problems; all of them map to code 9002.
            Log.e(TAG, "Server certificate error", rae);
            responseObj = createErrorObject(type,
                    9002,
                    rae.getMessage());
        }
        catch (Exception ex) {
            // Any other exception becomes code 9000 carrying the exception's message, which may
            // itself be null.
            Log.e(TAG, "error in get()", ex);
            responseObj = createErrorObject(type,
                    9000,
                    ex.getMessage());
        }

        // log the request and response
        Log.i(TAG, "GET: " + url);
        // Runs after the try block, so every outcome is logged, including a null result.
        Log.i(TAG, "response error code: " + (responseObj != null ? String.valueOf(responseObj.getErrorCode()) : "null"));

        return responseObj;
    }

    /**
     * Same flow as get(), but requestObj is sent as the JSON body; the response's error code is
     * the only way callers learn whether the network, the transport or the server failed.
     */
    private <T extends BaseResponse, S extends BaseRequest> T post(String methodPath, Class<T> type, Map<String, ?> uriVariables, S requestObj) {
        T responseObj = null;
        String url = AppSetting.getInstance().getApiBaseUrl() + methodPath;

        try {
            if (!NetworkUtil.isNetworkConnected(context)) {
                responseObj = createErrorObject(type,
                        9001,
                        context.getString(R.string.error_no_network_connection));
            }
            else {
                RestTemplate restTemplate = RestHelper.getRestTemplate(true,
                        false, false, true);

                HttpHeaders headers = new HttpHeaders();
                // The JSON content type lets the Gson converter serialize requestObj.
                headers.setContentType(MediaType.APPLICATION_JSON);

                // add extra information to the headers
                headers.set("AppType", "Andesfit");
                headers.set("AppVersion", String.valueOf(75));
                headers.set("DeviceType", "Android");

                // With a null requestObj, the HttpEntity carries only the headers.
                ResponseEntity<T> responseEnity = restTemplate.postForEntity(url,
                        new HttpEntity<>(requestObj, headers),
                        type, uriVariables);

                // Same status rule as get(): only 200 and 202 yield a body, and any other
                // non-throwing status returns null.
                if (responseEnity != null &&
                        (responseEnity.getStatusCode() == HttpStatus.OK || responseEnity.getStatusCode() == HttpStatus.ACCEPTED))
                    responseObj = responseEnity.getBody();
            }
        }
        catch (ResourceAccessException rae) {
            Log.e(TAG, "Server certificate error", rae);

            responseObj = createErrorObject(type,
                    9002,
                    rae.getMessage());
        }
        catch (Exception ex) {
            Log.e(TAG, "error in post()", ex);

            responseObj = createErrorObject(type,
                    9000,
                    ex.getMessage());
        }

        // log the request and response
        Log.i(TAG, "POST: " + url);
        // Only the request's class name is logged, not its contents.
        Log.i(TAG, "request: " + (requestObj != null ? requestObj.getClass().getSimpleName() : "null"));
        Log.i(TAG, "response error code: " + (responseObj != null ? String.valueOf(responseObj.getErrorCode()) : "null"));

        return responseObj;
    }

    /**
     * Requires type to have a public no-argument constructor and public setStatus(String),
     * setErrorCode(int) and setReason(String), found by reflection and possibly inherited from
     * BaseResponse. The status is always set to "failed".
     */
    private <T extends BaseResponse> T createErrorObject(Class<T> type, int errorCode, String errorMessage) {
        T responseObj = null;

        try {
            responseObj = type.getConstructor().newInstance();

            Method method = type.getMethod("setStatus", String.class);
            method.invoke(responseObj, "failed");

            method = type.getMethod("setErrorCode", int.class);
            method.invoke(responseObj, errorCode);

            method = type.getMethod("setReason", String.class);
            method.invoke(responseObj, errorMessage);
        }
        catch (InstantiationException ex) {
            // Each reflective failure is logged and swallowed. The result is null if construction
            // failed, otherwise an object holding whatever setters ran before the failure; for
            // example, a missing setReason leaves status and code set and reason null.
            Log.e(TAG, "unable to create object", ex);
        }
        catch (IllegalAccessException ex) {
            Log.e(TAG, "unable to create object", ex);
        }
        catch (IllegalArgumentException ex) {
            Log.e(TAG, "unable to create object", ex);
        }
        catch (InvocationTargetException ex) {
            Log.e(TAG, "unable to create object", ex);
        }
        catch (NoSuchMethodException ex) {
            Log.e(TAG, "unable to create object", ex);
        }

        return responseObj;
    }

    // region <<<FUNCTION>>>

    public AddCheckpointResponse addCheckpoint(CheckpointCreateRequest requestObj) {
        // Each endpoint method passes an empty map, so no URI placeholders are filled and the path
        // is used as written; here the request goes to the base URL followed by "checkpoints".
        return post("checkpoints",
                AddCheckpointResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserSignUpResponse userSignUp(UserSignUpRequest requestObj) {
        return post("users/signUp",
                UserSignUpResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserSignInResponse userSignIn(UserSignInRequest requestObj) {
        return post("users/signIn",
                UserSignInResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserSignInResponse userSignInWithFacebook(UserSignInWithFacebookRequest requestObj) {
        // Returns the same response type as userSignIn, so both sign-in routes yield a
        // UserSignInResponse.
        return post("users/signInFacebook",
                UserSignInResponse.class, new HashMap<String, String>(), requestObj);
    }

    public BaseResponse userConnectFacebook(UserConnectFacebookRequest requestObj) {
        // Plain BaseResponse is used where only the status and error fields come back;
        // createErrorObject can still build it on failure.
        return post("users/connectFacebook",
                BaseResponse.class, new HashMap<String, String>(), requestObj);
    }

    public BaseResponse userDisconnectFacebook(UserDisconnectFacebookRequest requestObj) {
        return post("users/disconnectFacebook",
                BaseResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserRecoverPasswordResponse userRecoverPassword(UserRecoverPasswordRequest requestObj) {
        return post("users/resetPassword",
                UserRecoverPasswordResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserExtendTokenResponse userExtendTokenRequest(UserExtendTokenRequest requestObj) {
        return post("users/extendToken",
                UserExtendTokenResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserProfileRetrieveResponse userProfileRetrieve(UserProfileRetrieveRequest requestObj) {
        return post("profiles/get",
                UserProfileRetrieveResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserProfileSetDefaultResponse userProfileSetDefault(UserProfileSetDefaultRequest requestObj) {
        return post("profiles/default",
                UserProfileSetDefaultResponse.class, new HashMap<String, String>(), requestObj);
    }

    public UserProfileSaveResponse userProfileSave(UserProfileSaveRequest requestObj) {
        return post("profiles/save",
                UserProfileSaveResponse.class, new HashMap<String, String>(), requestObj);
    }

    public BaseResponse userProfileDelete(UserProfileDeleteRequest requestObj) {
        return post("profiles/delete",
                BaseResponse.class, new HashMap<String, String>(), requestObj);
    }

    public MeasureDeltaResponse measureDelta(MeasureDeltaRequest requestObj) {
        return post("measures/delta",
                MeasureDeltaResponse.class, new HashMap<String, String>(), requestObj);
    }

    public MeasureCreateResponse measureAdd(MeasureCreateRequest requestObj) {
        return post("measures/add",
                MeasureCreateResponse.class, new HashMap<String, String>(), requestObj);
    }

    public BaseResponse measureDelete(MeasureDeleteRequest requestObj) {
        return post("measures/delete",
                BaseResponse.class, new HashMap<String, String>(), requestObj);
    }

    public GoalListResponse goalList(GoalListRequest requestObj) {
        return post("goals/list",
                GoalListResponse.class, new HashMap<String, String>(), requestObj);
    }

    public GoalListResponse goalGetCurrent(GoalCurrentRequest requestObj) {
        // Reuses GoalListResponse rather than a type of its own.
        return post("goals/current",
                GoalListResponse.class, new HashMap<String, String>(), requestObj);
    }

    public GoalNotificationResponse goalGetNotification(GoalNotificationRequest requestObj) {
        return post("goals/notification",
                GoalNotificationResponse.class, new HashMap<String, String>(), requestObj);
    }

    public GoalAddResponse goalAdd(GoalCreateRequest requestObj) {
        return post("goals/add",
                GoalAddResponse.class, new HashMap<String, String>(), requestObj);
    }

    public BaseResponse goalStop(GoalStopRequest requestObj) {
        return post("goals/stop",
                BaseResponse.class, new HashMap<String, String>(), requestObj);
    }

    public BaseResponse goalDelete(GoalDeleteRequest requestObj) {
        return post("goals/delete",
                BaseResponse.class, new HashMap<String, String>(), requestObj);
    }

    public ReportPrepareProfileReportResponse reportPrepareProfileReport(ReportPrepareProfileReportRequest requestObj) {
        return post("report/prepareProfileReport",
                ReportPrepareProfileReportResponse.class, new HashMap<String, String>(), requestObj);
    }

    // endregion

    public int translateErrorMessage(int error) {
        // Stays 0 when no case matches, which is not a resource id. For example, 402 returns 0, so
        // callers must test for 0 before looking up a string.
        int result = 0;

        // Codes 9000 to 9002 are the client-side codes set in get() and post(); the others come
        // from the server's error code.
        switch (error) {
            case 9001:
                result = R.string.error_no_network_connection;
                break;

            case 9002:
                result = R.string.error_bad_network_connection;
                break;

            case 403:
                result = R.string.error_signup_email_used;
                break;

            case 406:
                result = R.string.error_user_not_exist;
                break;

            case 404:
                result = R.string.error_fb_authentication_error;
                break;

            case 401:
                result = R.string.error_unauthenticated_user;
                break;

            case 9000:
                result = R.string.error_api_unknown_error;
                break;

            default:
                break;
        }

        return result;
    }
}
