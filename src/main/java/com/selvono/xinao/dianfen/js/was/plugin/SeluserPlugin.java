/*
 * Lets the page pick users in a native screen and get them back as JSON. selUsers stores the
 * request and webview in fields, turns "initUsers" into People objects and starts
 * AddPeopleFragActivity with them as "excludeList", plus the "type" string. doMethod does not send
 * the reply. It waits until confirmUsers is called with the chosen people, which then answers the
 * stored request. A later selUsers replaces the stored request, so only the newest one receives
 * the selection.
 */
package com.selvono.xinao.dianfen.js.was.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.js.was.webruntime.WasWebview;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class SeluserPlugin extends Plugin {

    /**
     * These hold the request and webview from the latest selUsers call; they stay null until
     * selUsers runs, and confirmUsers reads them later.
     */
    private JSONObject mJsonObject;
    private WasWebview mWebview;

    public SeluserPlugin() {
        this.name = "seluserPlugin";
    }

    @Override
    public void doMethod(String method, JSONObject jsonObject, WasWebview webview) {
        if ("selUsers".equals(method)) {
            mJsonObject = jsonObject;
            mWebview = webview;
            List<People> excludeList = new ArrayList<People>();
            String type = jsonObject.optString("type");
            JSONArray initUsersJa = jsonObject.optJSONArray("initUsers");
            // If "initUsers" is missing or is not an array, optJSONArray gives null and the
            // activity starts with an empty exclude list.
            if (initUsersJa != null) {
                int len = initUsersJa.length();
                for (int i = 0; i < len; i++) {
                    try {
                        JSONObject jo1 = initUsersJa.getJSONObject(i);
                        String id = jo1.optString("id");
                        String loginName = jo1.optString("loginName");
                        String name = jo1.optString("name");
                        String email = jo1.optString("email");
                        String imageAddress = jo1.optString("imageAddress");
                        People p = new People(id, name, email);
                        p.setLoginName(loginName);
                        p.setImageAddress(imageAddress);
                        excludeList.add(p);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // Parsing stops at the first entry that is not a JSON object; entries
                        // already parsed stay in the list.
                        break;
                    }
                }
            }
            Intent intent = new Intent(webview.getContext(), AddPeopleFragActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("excludeList", (Serializable)excludeList);
            intent.putExtras(mBundle);
            intent.putExtra("type", type);
            AppManager.getAppManager().startActivity(webview.getContext(), intent);
        }
    }

    public void confirmUsers(List<People> peoples) {
        try {
            JSONArray userJa = new JSONArray();
            JSONObject userJo;
            for (People p : peoples) {
                userJo = new JSONObject();
                userJo.put("id", p.getId());
                userJo.put("name", p.getUserName());
                userJo.put("eamil", p.getEmail());
                userJo.put("imageAddress", p.getImageAddress());
                userJo.put("loginName", p.getLoginName());
                userJa.put(userJo);
            }
            sendResult(mJsonObject, NBSJSONArrayInstrumentation.toString(userJa), mWebview);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
