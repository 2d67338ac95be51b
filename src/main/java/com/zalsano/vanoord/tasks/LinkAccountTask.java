/*
 * Links the local user's account to a social provider, unlinks it, or resets the account, by
 * sending one request to a URL for each provider. Callers set the type, the link direction, the
 * rewrite flag and the access string through the setters before executing; type defaults to RESET
 * and direction to linking. The local user id fills the {id} placeholder of the URL. Only a 204
 * reply counts as success; any other code or an exception in the request sets the result to ERROR.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAccountTask extends BaseAsyncTask<RequestResult> {

    public enum TaskType {
        RESET,
        LINKEDIN,
        TWITTER,
        FACEBOOK,
        GOOGLE;
    }

    /**
     * Filled in doInBackground rather than in the constructor, and used by whichever request the
     * switch builds.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private TaskType type = TaskType.RESET;
    /**
     * true sends a POST that links and false sends a DELETE that unlinks; RESET ignores it.
     */
    private boolean linkTo = true;
    private boolean rewrite = false;
    /**
     * The provider credential sent in the body, under "screenName" for Twitter and under "token"
     * for the other providers.
     */
    private String accessString;

    public LinkAccountTask(Context context) {
        super(context, true);
    }

    public void setTaskType(TaskType type) {
        this.type = type;
    }

    public void setLinkTo(boolean linkTo) {
        this.linkTo = linkTo;
    }

    public void setRewrite(boolean rewrite) {
        this.rewrite = rewrite;
    }

    public void setAccessString(String accessString) {
        this.accessString = accessString;
    }

    @Override
    protected RequestResult doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // The status stays as built by RequestResult unless the request fails or the server
            // replies with something other than 204.
            RequestResult result = new RequestResult();
            // This call is outside the inner try, so an exception here does not become ERROR. It
            // leaves the method after finally has released the helper.
            int id = NetworkingUtils.ensureSelfUserExist(dbHelper);
            try {
                NetworkRequest networkRequest = null;
                switch (type) {
                    // url and newUrl are declared in this case and reused by the later ones,
                    // because all cases of a switch share one scope. RESET sends no body.
                    case RESET:
                        String url = ApiUrls.get(dbHelper, ApiUrls.MB_USER_EDIT);
                        String newUrl = url.replace("{id}", String.valueOf(id));
                        networkRequest = new NetworkRequest(newUrl,
                                null,
                                NetworkRequest.Method.RESET,
                                httpHeaders
                        );
                        break;
                    case LINKEDIN:
                        url = ApiUrls.get(dbHelper, ApiUrls.MB_USER_LINKEDIN);
                        newUrl = url.replace("{id}", String.valueOf(id));
                        // Linking posts the credential, for example
                        // {"token":"abc","rewrite":false}; unlinking sends a DELETE with no body.
                        if (linkTo) {
                            JSONObject jsonObject = getObjectToSend("token");
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.POST,
                                    httpHeaders
                            );
                            networkRequest.setData(jsonObject.toString());
                        } else {
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.DELETE,
                                    httpHeaders
                            );
                        }
                        break;
                    case TWITTER:
                        url = ApiUrls.get(dbHelper, ApiUrls.MB_USER_TWITTER);
                        newUrl = url.replace("{id}", String.valueOf(id));
                        if (linkTo) {
                            JSONObject jsonObject = getObjectToSend("screenName");
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.POST,
                                    httpHeaders
                            );
                            networkRequest.setData(jsonObject.toString());
                        } else {
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.DELETE,
                                    httpHeaders
                            );
                        }
                        break;
                    case FACEBOOK:
                        url = ApiUrls.get(dbHelper, ApiUrls.MB_USER_FACEBOOK);
                        newUrl = url.replace("{id}", String.valueOf(id));
                        if (linkTo) {
                            JSONObject jsonObject = getObjectToSend("token");
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.POST,
                                    httpHeaders
                            );
                            networkRequest.setData(jsonObject.toString());
                        } else {
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.DELETE,
                                    httpHeaders
                            );
                        }
                        break;
                    case GOOGLE:
                        url = ApiUrls.get(dbHelper, ApiUrls.MB_USER_GOOGLE);
                        newUrl = url.replace("{id}", String.valueOf(id));
                        if (linkTo) {
                            JSONObject jsonObject = getObjectToSend("token");
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.POST,
                                    httpHeaders
                            );
                            networkRequest.setData(jsonObject.toString());
                        } else {
                            networkRequest = new NetworkRequest(newUrl,
                                    null,
                                    NetworkRequest.Method.DELETE,
                                    httpHeaders
                            );
                        }
                        break;

                }

                NetworkResponse response = Network.doRequest(networkRequest);
                int responseCode = response.getResponseCode();
                // Only 204 counts as success, so a 200 with a body is treated as an error and its
                // body goes to the error handler.
                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    // If the body is empty or not JSON this throws, and the catch below still sets
                    // ERROR but the error handler is skipped.
                    JSONObject data = new JSONObject(response.readResponse());
                    Network.handleAndShowError(getContext(), data);
                    result.setStatus(RequestResult.Status.ERROR);
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.setStatus(RequestResult.Status.ERROR);
            }
            // Reached on success, or after the catch has set ERROR.
            return result;
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Builds the link body from the given key, accessString and rewrite. A null accessString
     * leaves that key out, because org.json's put removes a key when the value is null.
     */
    private JSONObject getObjectToSend(String key) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(key, accessString);
        object.put("rewrite", rewrite);
        return object;
    }
}
