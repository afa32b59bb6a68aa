/*
 * Answers each Xpoint request from the page with the same error payload, a "status" of "error"
 * plus a fixed message, sent to the lobby under a result name built by appending "Result" to the
 * request name. One shared instance is created eagerly in the static field that WebBridge calls.
 */
package com.mivelio.www;

import org.json.JSONException;
import org.json.JSONObject;

public class XpointStub {

    /**
     * If building the payload threw, the stack trace is printed and the partly filled object is
     * still sent.
     */
    public void sendResult(String resultName) {
        JSONObject stubObject = new JSONObject();
        try {
            stubObject.put("status","error");
            stubObject.put("errorMessage", "this build do not support xpoint");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MainActivity.instance.sendToLobby(resultName, stubObject);
    }

    public void sendInitSdkResult(String client) {
        sendResult("xpointInitSdkResult");
    }
    public void sendLoginResult(String euid) {
        sendResult("xpointLoginResult");
    }
    public void sendLogoutResult() {
        sendResult("xpointLogoutResult");
    }
    public void sendStartWageringResult() {
        sendResult("xpointStartWageringResult");
    }
    public void sendStopWageringResult() {
        sendResult("xpointStopWageringResult");
    }
    public void sendCheckResult() {
        sendResult("xpointCheckResultResult");
    }
    public void sendCheckResultWithJwt() {
        sendResult("xpointCheckResultWithJWTResult");
    }

    public  void resetState() {}
    public void setIdleTimeBeforeStopWagering(Integer milliseconds) {}

    /**
     * Created when the class loads, so it is ready before the first bridge call.
     */
    public static XpointStub instance = new XpointStub();
}
