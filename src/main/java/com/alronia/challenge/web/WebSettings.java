/*
 * Keeps a login token and a Facebook id and name in a singleton, mirrored in the private web_prefs
 * SharedPreferences file. On its first call, getInstance loads the stored values through the
 * update methods. Each update method writes its value back with commit, so memory and storage
 * match after every update.
 */
package com.alronia.challenge.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.alronia.challenge.MyApplication;

public class WebSettings {

    private static final String WEB_PREFS = "web_prefs";
    private static final String TOKEN_NAME = "token";
    private static final String FACEBOOK_ID = "facebook_id";
    private static final String FACEBOOK_NAME = "facebook_name";
    private static SharedPreferences settings;
    private static WebSettings instance = null;


    /**
     * Starts empty, so hasToken is false until a token is stored.
     */
    private String token = "";
    private String facebookId;
    private String facebookName;

    public boolean hasToken() {
        return token != null && token.isEmpty() == false;
    }

    public String getToken() {
        return token;
    }

    public boolean hasFacebookId() { return facebookId != null && facebookId.isEmpty() == false; }
    public String getFacebookId() { return facebookId; }
    public String getFacebookName() { return facebookName; }

    protected WebSettings() {
    }

    /**
     * Unlike the Facebook setters, a null token is kept as null, and hasToken treats that as no
     * token.
     */
    public void updateToken(String token) {
        // Update in memory
        this.token = token;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TOKEN_NAME, this.token);
        editor.commit();

    }

    public void updateFacebookId(String fid) {
        // A null id becomes an empty string. The stored name is blanked, but the in-memory name is
        // left as it was.
        this.facebookId = fid == null ? "" : fid;
        // clear name
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FACEBOOK_ID, facebookId);
        editor.putString(FACEBOOK_NAME, "");
        editor.commit();
    }

    public void updateFacebookName(String name) {
        this.facebookName = name == null ? "" : name;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FACEBOOK_NAME, facebookName);
        editor.commit();
    }

    public void clear(){
        // Clear memory
        this.token = "";
        this.facebookId = "";
        this.facebookName = "";

        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in web_prefs, not only the three written here.
        editor.clear();
        editor.commit();
    }


    public static WebSettings getInstance() {
        // The preferences handle is refreshed on every call, and the update methods depend on it
        // being set.
        settings = MyApplication.getAppContext().getSharedPreferences(WEB_PREFS, Context.MODE_PRIVATE);
        if (instance == null) {
            instance = new WebSettings();

            String token = settings.getString(TOKEN_NAME, "");
            instance.updateToken(token);

            String fid = settings.getString(FACEBOOK_ID, "");
            // Read before updateFacebookId blanks the stored name.
            String facebookName = settings.getString(FACEBOOK_NAME, "");
            instance.updateFacebookId(fid);

            instance.updateFacebookName(facebookName);
        }
        return instance;
    }
}
