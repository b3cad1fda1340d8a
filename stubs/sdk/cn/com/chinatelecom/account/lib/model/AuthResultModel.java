// Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.lib): a sign-in outcome.
package cn.com.chinatelecom.account.lib.model;

public class AuthResultModel {
    public int result;
    public String msg;
    public String accessToken;
}
