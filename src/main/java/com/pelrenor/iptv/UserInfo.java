/*
 * Turns the account JSON object into fields. Each string field comes from getString, which gives
 * "" when the key is missing, while auth and the allowed output formats are read inside one try
 * block. The original object is kept and returned by getData.
 */
package com.pelrenor.iptv;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private JSONObject data;
    private String username, password, status, exp_date, is_trial, active_cons, created_at, max_connections;
    private int auth;
    private ArrayList<String> allowed_output_formats = new ArrayList<>();

    public UserInfo(JSONObject data) {
        this.data = data;

        username = getString("username");
        password = getString("password");
        status = getString("status");
        exp_date = getString("exp_date");
        is_trial = getString("is_trial");
        active_cons = getString("active_cons");
        created_at = getString("created_at");
        max_connections = getString("max_connections");

        // If "auth" is missing or not a number, getInt throws and the format list is never read,
        // leaving auth at 0 and the list empty.
        try {
            auth = data.getInt("auth");
            JSONArray array = data.optJSONArray("allowed_output_formats");

            // A missing or non-array value gives null here; only a message is printed and the list
            // stays empty.
            if(array == null) System.out.println("no format available");
            else{
                for(int i=0; i<array.length(); i++) {
                    String format = array.getString(i);
                    allowed_output_formats.add(format);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getAuth() {
        return auth;
    }

    public String getStatus() {
        return status;
    }

    public String getExp_date() {
        return exp_date;
    }

    public String getIs_trial() {
        return is_trial;
    }

    public String getActive_cons() {
        return active_cons;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getMax_connections() {
        return max_connections;
    }

    public ArrayList<String> getAllowed_output_formats() {
        return allowed_output_formats;
    }

    public JSONObject getData(){
        return this.data;
    }

    /**
     * data.getString throws when the key is absent, and the catch turns that into an empty string
     * rather than failing the constructor.
     */
    private String getString(String name){
        if(name == null) return "";
        String content = "";
        try {
            content = data.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content == null ? "" : content;
    }
}
