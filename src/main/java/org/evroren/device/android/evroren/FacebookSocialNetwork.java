/*
 * Talks to the Facebook Graph API over HTTPS to fill in a user profile and avatar from an access
 * token supplied through setAccessToken. Each network call runs on a new thread while the caller
 * blocks on a Semaphore until that worker releases it, so every public method returns only after
 * its request ends. Workers hand results back through a Bundle, and an "exception" key in it
 * signals failure. getMe stores the profile fields that the getters read, and getAvatar builds its
 * URL from the username that getMe stored.
 */
package org.evroren.device.android.evroren;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Facebook OAUTH2 SOCIAL NETWORK
 * <p>
 * Implements low level facebook HTTP request (json format)
 * Implements facebook data model for profile
 */
public class FacebookSocialNetwork {
    private static final String LOG_TAG = "FacebookSocialNetwork";
    private static final boolean DEBUG = false;

    /**
     * Used only to build the Content-Type header value that every request below sends.
     */
    private static final String MIME_BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Appended to each Graph API query string; it stays null until setAccessToken runs.
     */
    private String mAccessToken;
    private Bitmap mAvatar;
    /**
     * Set to true before the first load attempt, so a failed load is never retried and getAvatar
     * keeps returning null.
     */
    private boolean mAvatarLoaded = false;

    //
    // Facebook Token data
    //
    public void setAccessToken(String accessToken, long expiresIn) {

        mAccessToken = accessToken;
    }

    //
    // Facebook User profile data
    //

    private String mId;
    /**
     * Holds "facebook.com/" followed by the name from getUsernameFromId, not the bare username;
     * getAvatar relies on that prefix.
     */
    private String mUsername;

    private String mFirstname;
    private String mLastname;

    private String mEmail;

    public String getId() {

        return mId;
    }

    public String getUsername() {

        return mUsername;
    }

    public String getFirstname() {

        return mFirstname;
    }

    public String getLastname() {

        return mLastname;
    }

    public String getEmail() {

        return mEmail;
    }

    /**
     * Get the facebook avatar, loading it on first call.
     *
     * @return the avatar bitmap or null
     */
    public Bitmap getAvatar() {
        // Loads on the first call only, whether or not that load succeeds, and blocks the caller
        // until the download finishes.
        if (!mAvatarLoaded) {
            mAvatarLoaded = true;

            // With mUsername "facebook.com/some.name", the concatenation gives the graph host,
            // then /some.name, then the 128x128 picture path.
            loadAvatar("https://graph." + mUsername + "/picture?width=128&height=128");
        }

        return mAvatar;
    }

    //
    // Facebook API
    //

    /**
     * Get facebook user profile
     *
     * @throws Exception profile failure
     */
    public void getMe() throws Exception {
        // Starts with zero permits, so acquire waits for the worker's single release; the
        // release-acquire pair also makes the worker's Bundle writes visible to this thread.
        final Semaphore done = new Semaphore(0);
        final Bundle bundle = new Bundle();

        // Run http read in background
        Thread t = new Thread(new Runnable() {
            @Override
            synchronized public void run() {
                HttpsURLConnection urlConnection = null;
                BufferedInputStream bufferedInputStream = null;
                InputStreamReader inputStream = null;

                try {
                    URL url;
                    // The token goes in the query string, so setAccessToken must be called before
                    // this method.
                    url = new URL("https://graph.facebook.com/me?fields=email,last_name,first_name&access_token=" + mAccessToken + "&format=json");

                    urlConnection = (HttpsURLConnection) url.openConnection();

                    urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, getMimeContentType());
                    urlConnection.setChunkedStreamingMode(0);
                    // defaults to GET
                    urlConnection.setRequestMethod("GET");
                    // A value of zero disables both timeouts, so the worker and the blocked caller
                    // wait for as long as the server takes.
                    urlConnection.setConnectTimeout(0);
                    urlConnection.setReadTimeout(0);

                    InputStream response;
                    int code = urlConnection.getResponseCode();
                    // Error bodies are read too, and an error reply fails with its body as the
                    // exception text.
                    if (code >= 400) {
                        response = urlConnection.getErrorStream();
                    } else {
                        response = urlConnection.getInputStream();
                    }

                    bufferedInputStream = new BufferedInputStream(response);
                    inputStream = new InputStreamReader(bufferedInputStream);

                    StringBuilder json = new StringBuilder();
                    // Reads in 2048-char chunks until end of stream, decoding with the platform
                    // default charset because no charset is given.
                    char[] chars = new char[2048];
                    int read;

                    while ((read = inputStream.read(chars)) != -1) {
                        json.append(chars, 0, read);
                    }

                    // The raw body is stored before the status check, so it is kept even for an
                    // error reply.
                    bundle.putString("response", json.toString());
                    if (code >= 400) {
                        throw new IOException("HTTP " + code + ": " + json);
                    }

                    // A body that is not a JSON object fails the cast and reaches the outer catch
                    // as an exception.
                    JSONObject object = (JSONObject) new JSONTokener(json.toString()).nextValue();

                    // Each field is read on its own and a missing one is skipped, so that profile
                    // field ends up null instead of failing the whole call.
                    try {
                        bundle.putString("id", object.getString("id"));
                    } catch (JSONException e) {
                    }
                    try {
                        bundle.putString("username", object.getString("username"));
                    } catch (JSONException e) {
                    }

                    try {
                        bundle.putString("firstname", object.getString("first_name"));
                    } catch (JSONException e) {
                    }
                    try {
                        bundle.putString("lastname", object.getString("last_name"));
                    } catch (JSONException e) {
                    }
                    try {
                        bundle.putString("email", object.getString("email"));
                    } catch (JSONException e) {
                    }


                } catch (Exception e) {
                    // Any failure is recorded as text, including the HTTP error thrown above; the
                    // caller rethrows it after the wait.
                    bundle.putString("exception", e.toString());
                }

                // Closing runs after the catch, and a failing close overwrites any earlier
                // exception text stored under the same key.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        bundle.putString("exception", e.toString());
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        bundle.putString("exception", e.toString());
                    }
                }
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }

                // Reached after any Exception, because the catch above absorbs them, so acquire
                // returns once the request ends.
                done.release();
            }
        });

        t.start();

        try {
            // On interruption the worker keeps running, but its results are dropped because this
            // method throws.
            done.acquire();
        } catch (InterruptedException e) {
            throw new Exception(e);
        }

        String exception = bundle.getString("exception");

        if (null != exception) {
            throw new Exception(exception);
        }

        // Only reached when no exception was recorded, so a failed call leaves the previous
        // profile values in place. Resolving the username makes a second blocking request, which
        // falls back to the id.
        String username = getUsernameFromId(bundle.getString("id"));

        // Stored with the facebook.com/ prefix that getAvatar's URL building depends on.
        mUsername = "facebook.com/" + username;
        mId = bundle.getString("id");
        mFirstname = bundle.getString("firstname");
        mLastname = bundle.getString("lastname");
        mEmail = bundle.getString("email");
    }

    /**
     * Get facebook username or ID
     *
     * @param id user id
     * @return facebook username or id
     * @throws Exception username failure
     */
    public String getUsername(final String id) throws Exception {
        // Uses the same blocking worker and Bundle handoff as getMe, but requests only the
        // username field for the given id.
        final Semaphore done = new Semaphore(0);
        final Bundle bundle = new Bundle();

        // Run http read in background
        Thread t = new Thread(new Runnable() {
            @Override
            synchronized public void run() {
                HttpsURLConnection urlConnection = null;
                BufferedInputStream bufferedInputStream = null;
                InputStreamReader inputStream = null;

                try {
                    URL url = new URL("https://graph.facebook.com/" + id + "?fields=username&access_token=" + mAccessToken + "&format=json");

                    urlConnection = (HttpsURLConnection) url.openConnection();

                    urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, getMimeContentType());
                    urlConnection.setChunkedStreamingMode(0);
                    // defaults to GET
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(0);
                    urlConnection.setReadTimeout(0);

                    InputStream response;
                    int code = urlConnection.getResponseCode();
                    if (code >= 400) {
                        response = urlConnection.getErrorStream();
                    } else {
                        response = urlConnection.getInputStream();
                    }

                    bufferedInputStream = new BufferedInputStream(response);
                    inputStream = new InputStreamReader(bufferedInputStream);

                    StringBuilder json = new StringBuilder();
                    char[] chars = new char[2048];
                    int read;

                    while ((read = inputStream.read(chars)) != -1) {
                        json.append(chars, 0, read);
                    }

                    // Unlike getMe, the error body is not stored in the bundle; it only becomes
                    // part of the exception text.
                    if (code >= 400) {
                        throw new IOException("HTTP " + code + ": " + json);
                    }

                    JSONObject object = (JSONObject) new JSONTokener(json.toString()).nextValue();

                    try {
                        // A reply without a username leaves the key absent, and the method then
                        // returns the id.
                        bundle.putString("username", object.getString("username"));
                    } catch (JSONException e) {
                    }

                } catch (Exception e) {
                    bundle.putString("exception", e.toString());
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        bundle.putString("exception", e.toString());
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                        bundle.putString("exception", e.toString());
                    }
                }
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }

                done.release();
            }
        });

        t.start();

        try {
            done.acquire();
        } catch (InterruptedException e) {
            throw new Exception(e);
        }

        String exception = bundle.getString("exception");

        if (null != exception) {
            throw new Exception(exception);
        }

        String username = bundle.getString("username");

        // A reply of {"id":"123"} has no username, so getUsername("123") returns "123".
        if (null == username) {
            return id;
        }

        return username;
    }

    private static String getMimeContentType() {

        // Rebuilt on each call from the fixed boundary; every GET request in this class sends it.
        return String.format("multipart/form-data; boundary=%s", MIME_BOUNDARY);
    }

    /**
     * Load facebook avatar
     */
    private void loadAvatar(final String url) {
        // Blocks like the other calls but returns nothing. The worker writes mAvatar directly, and
        // errors are only logged, which leaves mAvatar unchanged.
        final Semaphore done = new Semaphore(0);

        // Run http read in background
        Thread t = new Thread(new Runnable() {
            @Override
            synchronized public void run() {
                try {
                    URL lUrl = new URL(url);

                    // Uses a plain connection with default settings, without the header and
                    // timeout setup of the JSON requests.
                    InputStream inputStream = lUrl.openConnection().getInputStream();
                    try {
                        // decodeStream returns null for data it cannot decode, which also leaves
                        // the avatar null.
                        mAvatar = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "loadBitmapFromURL: exception=" + e);
                }

                done.release();
            }
        });

        t.start();

        try {
            // If interrupted, the wait ends early, and the worker may still set mAvatar after
            // getAvatar has returned.
            done.acquire();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "loadBitmapFromURL: exception=" + e);
        }
    }

    /**
     * Get real facebook username from ID
     *
     * @param id user id
     * @return facebook username
     */
    private String getUsernameFromId(final String id) {
        // Never throws: every failure path, including interruption, returns the id it was given.
        final Semaphore done = new Semaphore(0);
        final Bundle bundle = new Bundle();

        // Run http read in background
        Thread t = new Thread(new Runnable() {
            @Override
            synchronized public void run() {
                HttpsURLConnection urlConnection = null;

                try {
                    // Requests the public profile page; HttpsURLConnection follows same-protocol
                    // redirects by default.
                    URL url = new URL("https://www.facebook.com/" + id);

                    urlConnection = (HttpsURLConnection) url.openConnection();

                    urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, getMimeContentType());
                    urlConnection.setChunkedStreamingMode(0);
                    // defaults to GET
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(0);
                    urlConnection.setReadTimeout(0);

                    // The status is ignored. The call only forces the request and any redirects to
                    // complete, so getURL reflects the final location.
                    urlConnection.getResponseCode();

                    // The username is taken from the path of the final (possibly redirected) URL
                    String path = urlConnection.getURL().getPath();

                    String result;

                    // A final path of /some.name gives some.name. A path that still contains the
                    // id, or is the login page, gives the id unchanged.
                    if (path.contains(id) || path.equals("/login.php")) {
                        result = id;
                    } else {
                        // substring(1) drops the leading slash, and any further segments stay, so
                        // /a/b gives a/b.
                        result = path.substring(1);
                    }

                    bundle.putString("username", result);

                } catch (Exception e) {
                    // Errors store the id as well, so after the worker runs the bundle holds a
                    // username on every path.
                    bundle.putString("username", id);
                }

                if (null != urlConnection) {
                    urlConnection.disconnect();
                }

                done.release();
            }
        });

        t.start();

        try {
            done.acquire();
        } catch (InterruptedException e) {

            return id;
        }

        String username = bundle.getString("username");

        if (null == username) {
            return id;
        }

        return username;
    }
}
