/*
 * Signs the user in through Weibo or QQ, registers that identity with the app's own server, and
 * then opens MainActivity. On creation it first reads the saved properties; if all five login
 * values are present it goes straight to MainActivity. On the Weibo path, a click sets up and
 * clicks a LoginButton created in code, and onActivityResult hands the result back to that button.
 * AuthListener then receives the token, and UsersAPI loads the profile into mListener, which posts
 * it to excuteLogin.action. On the QQ path, login yields the openid, the profile fetch feeds
 * getUserInfoByQQJson, and that method makes the same post. A server reply carrying an id is saved
 * to the properties and to ApplicationData before the switch to MainActivity.
 */
package com.ralnotia.tab.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.widget.LoginButton;
import com.sina.weibo.sdk.widget.LoginoutButton;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ralnotia.tab.R;
import com.ralnotia.tab.app.ApplicationData;
import com.ralnotia.tab.entity.UserInfo;
import com.ralnotia.tab.service.HttpService;
import com.ralnotia.utils.Common;
import com.ralnotia.utils.PropertyHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    
	private static final String TAG = LoginActivity.class.getName();
    private Button btn_weibo_login, btn_qq_login;
    /**
     * Rebuilt on every Weibo button click and handed to mLoginBtn just before it is clicked.
     */
    private WeiboAuth.AuthInfo authInfo;
    /**
     * Created in code and not added to the layout here; the visible Weibo button drives it through
     * performClick.
     */
    private LoginButton mLoginBtn;
    /**
     * Shared by both login paths: it is created when a valid Weibo token arrives or when the QQ
     * profile is received, and the server reply of either path dismisses it. getUserInfoByQQJson
     * reuses an existing instance rather than making a second one.
     */
    private ProgressDialog dialog;
    private Tencent mTencent;
    /**
     * Set by the QQ login callback and read later by getUserInfoByQQJson; if the login JSON has no
     * openid, the exception is only printed and the field keeps its earlier value.
     */
    private String qqOpenId;
    
    	
    	private UsersAPI mUsers;
    	
    	/**
    	 * Receives the Weibo profile requested in AuthListener.onComplete and forwards it to the
    	 * app server as a login.
    	 */
    	private RequestListener mListener = new RequestListener() {
    
    		@Override
    		public void onComplete(String response) {
    			// An empty response is ignored without any message.
    			if (!TextUtils.isEmpty(response)) {
    				LogUtil.i(TAG, response);
    
    				// Kept in the field because the nested server callback below reads the profile
    				// fields again after the post returns.
    				user = User.parse(response);
    				
    				if (user != null) {
                        ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                        paramsList.add(new BasicNameValuePair("otherPlatformId", user.idstr));
                        paramsList.add(new BasicNameValuePair("nickName", user.screen_name));
                        // Type "1" marks a Weibo login; getUserInfoByQQJson sends "2" for QQ.
                        paramsList.add(new BasicNameValuePair("platfromType", "1"));
                        paramsList.add(new BasicNameValuePair("faceUrl", user.profile_image_url));
                        String url = getString(R.string.BASE_URL) + "excuteLogin.action";

                        HttpService tHttpService = new HttpService(LoginActivity.this,paramsList,url);
                        tHttpService.startPostParams();
                        tHttpService.setLoadDataListener(new HttpService.onLoadDataListener(){

                            @Override
                            public void onLoadDataResult(String resultData,
                                    int resultType) {
                                // Dismissed before the result is examined, so the dialog closes on
                                // success and on failure alike.
                                if (dialog != null) dialog.dismiss();
                                // Only resultType 1 counts as success; any other value shows an
                                // error toast and leaves the user on this screen.
                                if (resultType != 1) {
                                    Toast.makeText(LoginActivity.this, "服务器故障", Toast.LENGTH_LONG).show();
                                } else {
                                    String user_id = null;
                                    try {
                                        JSONObject tJson = new JSONObject(resultData);
                                        // The body must be a JSON object with an "id" key; a
                                        // malformed body or a missing key shows the toast and
                                        // returns before anything is saved.
                                        user_id = tJson.getString("id");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(LoginActivity.this, "服务器故障", Toast.LENGTH_LONG).show();
                                        return;
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                            
                                    // The record written by configFileHandle: uid is the server id
                                    // and thirdPlatformId is the Weibo idstr, the same keys
                                    // getUserInfoByConfig checks on the next start.
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setThirdPlatformType("1");
                                    userInfo.setUid(user_id);
                                    userInfo.setThirdPlatformId(LoginActivity.this.user.idstr);
                                    userInfo.setUserFaceUrl(LoginActivity.this.user.profile_image_url);
                                    userInfo.setUserNickName(LoginActivity.this.user.screen_name);
                                    
                                    configFileHandle(userInfo);
                    
                                    // The "user_id" extra carries the Weibo idstr, while
                                    // ApplicationData.user_id below receives the server id.
                                    Intent tIntent = new Intent(LoginActivity.this,MainActivity.class);
                                    tIntent.putExtra("nick_name", user.screen_name);
                                    tIntent.putExtra("user_id", user.idstr);
                                    tIntent.putExtra("face_url", user.profile_image_url);
                                    tIntent.putExtra("third_party_type", 1);
                                    ApplicationData.user_id = user_id;
                                    ApplicationData.nick_name = user.screen_name;
                                    
                                    startActivity(tIntent);
                                    // Finishing removes the login screen, so Back from
                                    // MainActivity does not return here.
                                    LoginActivity.this.finish();
                                }                               
                            }
                            
                        });
    				} else {
    					// User.parse returned null, so the raw response text is shown instead.
    					Toast.makeText(LoginActivity.this, response,
    							Toast.LENGTH_LONG).show();
    				}
    			}
    		}
    
    		@Override
    		public void onWeiboException(WeiboException e) {
    			LogUtil.e(TAG, e.getMessage());
    			// The exception message is parsed as an error object, and its string form is what
    			// the user sees.
    			ErrorInfo info = ErrorInfo.parse(e.getMessage());
    			Toast.makeText(LoginActivity.this, info.toString(),
    					Toast.LENGTH_LONG).show();
    		}
    	};
    
    
    
    /**
     * Set by mButtonClickListener when the LoginButton is clicked; onActivityResult routes results
     * only to this button.
     */
    private Button mCurrentClickedButton;
    /**
     * The most recent Weibo profile, written in mListener and read inside its server callback.
     */
    private User user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Android requires window features to be requested before content is added, so this comes
    	// before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setView();
        setListener();
        
        // The storage directory is created before getUserInfoByConfig reads the properties.
        File tDir = new File(Common.filePath);
        if(!tDir.exists()) tDir.mkdir();
        File tFile = new File(Common.configFilePath);
        if(!tFile.exists()) tFile.mkdir();
        // When saved values are complete, this starts MainActivity and finishes this activity; the
        // returned flag is not otherwise used.
        if(getUserInfoByConfig()){
        }
    }
    
    public void setView() {
        mLoginBtn = new LoginButton(this);
        btn_qq_login = (Button) findViewById(R.id.btn_qq_login);
        btn_weibo_login = (Button) findViewById(R.id.btn_weibo_login);
    }
    
    public void setListener() {
        btn_weibo_login.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View v) {
                // Arguments are the app key, the OAuth redirect URL and a comma-separated scope
                // list.
                authInfo = new WeiboAuth.AuthInfo(LoginActivity.this,
                        "YOUR_WEIBO_APP_KEY",
                        "https://api.weibo.com/oauth2/default.html",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                // The auth listener and the click recorder are attached before performClick, so
                // mCurrentClickedButton is already set when the auth result comes back to
                // onActivityResult.
                mLoginBtn.setWeiboAuthInfo(authInfo, mLoginListener);
                mLoginBtn.setExternalOnClickListener(mButtonClickListener);
                mLoginBtn.performClick();
            }
        });
     
        btn_qq_login.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A new instance is made on each click and kept in mTencent, because the profile
                // request below needs its QQ token.
                mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
                mTencent.login(LoginActivity.this, "all", new IUiListener() {
                    
                    @Override
                    public void onError(UiError arg0) {
                        Toast.makeText(LoginActivity.this, "登陆失败，失败原因：" + arg0.errorMessage, Toast.LENGTH_LONG).show();
                    }
                    
                    @Override
                    public void onComplete(Object arg0) {
                        try {
                            // The login result's string form is parsed as JSON only to extract the
                            // openid.
                            JSONObject tJsonObject = new JSONObject(arg0.toString());
                            qqOpenId = tJsonObject.getString("openid");
                                                        
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Requests the QQ profile using the token held by the same Tencent
                        // instance that performed the login.
                        com.tencent.connect.UserInfo tmpUserInfo = new com.tencent.connect.UserInfo(LoginActivity.this, 
                                mTencent.getQQToken());
                        tmpUserInfo.getUserInfo(new IUiListener() {
                            
                            @Override
                            public void onError(UiError arg0) {
                                Toast.makeText(LoginActivity.this, "获取用户信息失败，失败原因：" + arg0.errorMessage, Toast.LENGTH_LONG).show();
                            }
                            
                            @Override
                            public void onComplete(Object arg0) {
                                JSONObject tJson;
                                try {
                                    tJson = new JSONObject(arg0.toString());
                                    // Any JSON error from here, such as a missing nickname or
                                    // figureurl_2, is only printed; no toast is shown.
                                    getUserInfoByQQJson(tJson);
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            @Override
                            public void onCancel() {
                                Toast.makeText(LoginActivity.this, "取消获取用户个人信息", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    
                    @Override
                    public void onCancel() {
                        Toast.makeText(LoginActivity.this, "取消登陆", Toast.LENGTH_LONG).show();
                    }
                });
                
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results are passed to the button that last recorded a click, so its SDK can complete the
        // Weibo authorisation; if no button was recorded, nothing is forwarded.
        if (mCurrentClickedButton != null) {
            if (mCurrentClickedButton instanceof LoginButton) {
                ((LoginButton)mCurrentClickedButton).onActivityResult(requestCode, resultCode, data);
            } else if (mCurrentClickedButton instanceof LoginoutButton) {
                ((LoginoutButton)mCurrentClickedButton).onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    
    
    
    
    /**
     * Passed to mLoginBtn on every Weibo click; it turns the authorisation bundle into a token and
     * starts the profile request.
     */
    private WeiboAuthListener mLoginListener = new AuthListener();
    private class AuthListener implements WeiboAuthListener {
        
        @Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken mAccessToken;
            // A missing or expired token ends the flow silently, with no dialog and no message.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken != null && mAccessToken.isSessionValid()) {
                
                SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String  str_date = date.format(new Date(mAccessToken.getExpiresTime()));
                // The token is stored through AccessTokenKeeper before the profile request starts.
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), mAccessToken);
                // The dialog cannot be cancelled, so it stays visible until a server reply in
                // mListener dismisses it.
                dialog = new ProgressDialog(LoginActivity.this);
                dialog.setIndeterminate(true);
                dialog.setMessage("微博登陆成功，请稍等...");
                dialog.setCancelable(false);
                dialog.show();
                
                mUsers = new UsersAPI(mAccessToken);
                
                // The token's uid string is parsed as a decimal long because UsersAPI.show takes
                // the numeric id; its result arrives in mListener.
                long uid = Long.parseLong(mAccessToken.getUid());
                mUsers.show(uid, mListener);
            }
        }
        
        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(LoginActivity.this, 
                    e.getMessage(), 
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(LoginActivity.this, 
                    "取消授权", 
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Installed on mLoginBtn as an external click listener so onActivityResult knows which button
     * to forward to.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {            
            if (v instanceof Button) {
                mCurrentClickedButton = (Button)v;
            }
        }
    };
    
    /**
     * Returns true, after starting MainActivity and finishing this activity, only when all five
     * saved login values exist; if any one is null it returns false and the login buttons stay on
     * screen.
     */
    private boolean getUserInfoByConfig(){
        String tmpUid = PropertyHelper.readValue(Common.configFileName, Common.uidKey);
        String tmpThirdPlatformId = PropertyHelper.readValue(Common.configFileName, Common.thirdPlatformIdKey);        
        String tmpUserNickName = PropertyHelper.readValue(Common.configFileName, Common.userNickNameKey);
        String tmpUserFaceUrl = PropertyHelper.readValue(Common.configFileName, Common.userFaceUrlKey);
        String tmpThirdPlatformType = PropertyHelper.readValue(Common.configFileName, Common.thirdPlatformTypeKey);
        
        boolean flag = false;
        if(tmpUid!=null&&tmpUserNickName!=null&&tmpUserFaceUrl!=null&&tmpThirdPlatformType!=null&&tmpThirdPlatformId!=null){
            // The session globals are filled from the same keys that were just checked.
            ApplicationData.user_id = PropertyHelper.readValue(Common.configFileName, Common.uidKey);
            ApplicationData.third_platform_id = PropertyHelper.readValue(Common.configFileName, Common.thirdPlatformIdKey);
            ApplicationData.nick_name = PropertyHelper.readValue(Common.configFileName, Common.userNickNameKey);
            
            Intent tIntent = new Intent(LoginActivity.this,MainActivity.class);
            tIntent.putExtra("nick_name", tmpUserNickName);
            tIntent.putExtra("user_id", tmpUid);
            tIntent.putExtra("face_url", tmpUserFaceUrl);
            // The saved type is the string "1" or "2" written by configFileHandle; it is parsed to
            // an int for the "third_party_type" extra.
            tIntent.putExtra("third_party_type", Integer.parseInt(tmpThirdPlatformType));
            startActivity(tIntent);
            LoginActivity.this.finish();
            flag = true;
        }
        return flag;
    }
    
    /**
     * Writes the five keys that getUserInfoByConfig later requires, so the next launch can skip
     * this screen.
     */
    private void configFileHandle(UserInfo userInfo){
        PropertyHelper.writeProperties(Common.uidKey, userInfo.getUid());
        PropertyHelper.writeProperties(Common.thirdPlatformIdKey, userInfo.getThirdPlatformId());
        PropertyHelper.writeProperties(Common.userNickNameKey, userInfo.getUserNickName());
        PropertyHelper.writeProperties(Common.userFaceUrlKey, userInfo.getUserFaceUrl());
        PropertyHelper.writeProperties(Common.thirdPlatformTypeKey, userInfo.getThirdPlatformType());
    }
    
    /**
     * Posts the QQ profile to the login endpoint and, when the server returns an id, saves the
     * session and opens MainActivity; a missing nickname or figureurl_2 throws before any post is
     * made.
     */
    private void getUserInfoByQQJson(JSONObject json) throws JSONException
{
        // The dialog is reused if a previous attempt already created it, and only its message is
        // updated.
        if (dialog == null) {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setIndeterminate(true);
            dialog.setMessage("QQ登陆成功，请稍等...");
            dialog.setCancelable(false);
            dialog.show();
        } else {
            dialog.setMessage("QQ登陆成功，请稍等...");
            dialog.show();
        }
        
        final UserInfo tmpUser = new UserInfo();
        // A placeholder uid from the current session; it is replaced by the server id once the
        // reply arrives.
        tmpUser.setUid(ApplicationData.user_id);
        tmpUser.setThirdPlatformType("2");
        tmpUser.setUserNickName(json.getString("nickname"));
        tmpUser.setThirdPlatformId(qqOpenId);
        tmpUser.setUserFaceUrl(json.getString("figureurl_2"));
        
        ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("otherPlatformId", qqOpenId));
        paramsList.add(new BasicNameValuePair("nickName", json.getString("nickname")));
        paramsList.add(new BasicNameValuePair("platfromType", "2"));
        paramsList.add(new BasicNameValuePair("faceUrl", json.getString("figureurl_2")));
        String url = getString(R.string.BASE_URL) + "excuteLogin.action";
        HttpService tHttpService = new HttpService(LoginActivity.this,paramsList,url);
        tHttpService.startPostParams();
        tHttpService.setLoadDataListener(new HttpService.onLoadDataListener(){

            @Override
            public void onLoadDataResult(String resultData,
                    int resultType) {
                // Dismissed on every reply, whether it succeeds or fails.
                if (dialog != null) dialog.dismiss();
                if (resultType != 1) {
                    Toast.makeText(LoginActivity.this, "服务器故障", Toast.LENGTH_LONG).show();
                } else {
                    String user_id = null;
                    try {
                        JSONObject tJson = new JSONObject(resultData);
                        // As in the Weibo path, a reply without "id" shows the toast and saves
                        // nothing.
                        user_id = tJson.getString("id");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, "服务器故障", Toast.LENGTH_LONG).show();
                        return;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    tmpUser.setUid(user_id);
                    // Saves the record, including platform type "2", then fills the session
                    // globals that MainActivity relies on.
                    configFileHandle(tmpUser);
                    ApplicationData.user_id = tmpUser.getUid();
                    ApplicationData.platform_type = 2;
                    ApplicationData.nick_name = tmpUser.getUserNickName();
                    ApplicationData.third_platform_id = tmpUser.getThirdPlatformId();
                    // Unlike the Weibo path, no extras are added; MainActivity's screens read the
                    // user from ApplicationData.
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    ApplicationData.user_id = user_id;
                    ApplicationData.nick_name = tmpUser.getUserNickName();
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.finish();
                }
            }
            
        });
    }
}
