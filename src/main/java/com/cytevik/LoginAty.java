/*
 * Login screen offering SMS-code login and WeChat login, both of which end in
 * BMApplication.saveUserInfo, result code 1 and finish. The SMS path sends a code, starts a
 * 60-second countdown on the send button, then submits phone and code. The WeChat path launches
 * authorization and sets a pending flag. On the next onResume it takes the code from the
 * application, exchanges it for WeChat user info and logs in to the server with that info. One
 * progress dialog is shared by every request and dismissed on every response path.
 */
package com.cytevik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cytevik.api.DefaultCallback;
import com.cytevik.api.ResponseObj;
import com.cytevik.api.WXUserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAty extends Activity {
    private Button btnGetCode;
    private Button btnLogin;
    private Button btnWechat;
    private EditText phoneInput;
    private EditText codeInput;

    private ProgressDialog progressDialog;
    /**
     * True only between a successful sendReq and the next onResume, so onResume acts on a code
     * only after this screen started an authorization.
     */
    private boolean wechatAuthPending = false;
    /**
     * Kept so onDestroy can cancel a running countdown.
     */
    private CountDownTimer countDownTimer;

    private BMApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_aty);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setupLegacyStatusBar();
        } else {
            setupStatusBar();
        }
        app = (BMApplication) getApplication();

        btnGetCode = findViewById(R.id.btnGetCode);
        btnLogin = findViewById(R.id.btnLogin);
        btnWechat = findViewById(R.id.btnWechat);
        phoneInput = findViewById(R.id.editTextPhone);
        codeInput = findViewById(R.id.editTextCode);

        progressDialog = new ProgressDialog(this);
        // Back can cancel the dialog, but touching outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("请稍候...");

        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                requestSmsCode();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                submitLogin();
            }
        });

        btnWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                loginWithWechat();
            }
        });
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("233", "LoginActivity------onResume...code:" + app.wechatCode);
        // The flag is cleared first, so later resumes do nothing until a new authorization starts.
        if (wechatAuthPending) {
            wechatAuthPending = false;
            if (null != app.wechatCode) {
                // loginWithWechatCode reads app.wechatCode itself, and exchangeWeixinCode builds
                // its URL before returning. The code is therefore consumed before the next line
                // clears it, so the two lines must stay in this order.
                loginWithWechatCode(app.wechatCode);
                app.wechatCode = null;

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from touching the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void setupStatusBar() {
        Window window = getWindow();
        // Translucent status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Needed for setStatusBarColor below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorTheme));
        // The layout's root child is told not to fit system windows, so content extends under the
        // status bar.
        ViewGroup mContentView = this.findViewById(Window.ID_ANDROID_CONTENT);
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            mChildView.setFitsSystemWindows(false);
        }
    }

    private void setupLegacyStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ViewGroup mContentView = this.findViewById(Window.ID_ANDROID_CONTENT);
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            ViewGroup.LayoutParams params = mChildView.getLayoutParams();
            // A first child whose layout height is exactly 20 is removed, and the
            // fits-system-windows change is then applied to whichever child is first afterwards.
            if (params != null && params.height == 20) {
                mContentView.removeView(mChildView);
            }
        }

        if (mContentView.getChildAt(0) != null) {
            mContentView.getChildAt(0).setFitsSystemWindows(false);
        }
    }

    private void requestSmsCode() {
        String phone = phoneInput.getText().toString();
        // Only emptiness is checked, not the number's format.
        if (phone.length() < 1) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.setMessage("正在发送...");
        progressDialog.show();
        app.sendSmsCode(phone, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                progressDialog.dismiss();
                if (0 == resultObj.errorCode) {
                    Toast.makeText(LoginAty.this, "发送成功", Toast.LENGTH_SHORT).show();
                    startCountdown();
                } else {
                    Toast.makeText(LoginAty.this, resultObj.errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startCountdown() {
        Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
        // Counts down sixty seconds with one tick per second. Each tick shows the remaining whole
        // seconds, for example 45s with 45 seconds left, and keeps the button unclickable until
        // onFinish restores it.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LoginAty.this.btnGetCode.setText(millisUntilFinished / 1000 + "s后重新发送");
                LoginAty.this.btnGetCode.setClickable(false);
            }

            @Override
            public void onFinish() {
                LoginAty.this.btnGetCode.setText("发送验证码!");
                LoginAty.this.btnGetCode.setClickable(true);
            }
        };
        countDownTimer.start();
    }

    private void submitLogin() {
        String phone = phoneInput.getText().toString();
        String smsCode = codeInput.getText().toString();
        if (phone.length() < 1) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (smsCode.length() < 1) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.setMessage("正在登录...");
        progressDialog.show();
        app.loginWithSmsCode(phone, smsCode, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                progressDialog.dismiss();
                // The data is saved before finishing. If data is missing, an error toast is shown
                // and the screen stays open.
                if (0 == resultObj.errorCode) {
                    Toast.makeText(LoginAty.this, "登录成功", Toast.LENGTH_SHORT).show();
                    //存储用户信息
                    try {
                        JSONObject data = resultObj.json.getJSONObject("data");
                        app.saveUserInfo(data);
                        Intent intent = new Intent(LoginAty.this, MainActivity.class);
                        // The caller receives result code 1 with an intent naming MainActivity.
                        setResult(1, intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginAty.this, "出错了", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginAty.this, resultObj.errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loginWithWechat() {
        // 微信登陆
        if (!app.wxApi.isWXAppInstalled()) {
            // Returns before any request is sent when WeChat is not installed.
            Log.d("233", "未安装微信");
            Toast.makeText(LoginAty.this, "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "bm_wx_login";
        Boolean result = app.wxApi.sendReq(req);
        // Set pending only when sendReq reports the request was sent; a false result leaves
        // onResume idle.
        wechatAuthPending = result;
        Log.d("233", "启动微信结果:" + result);
    }

    /**
     * Last step of WeChat login: the dialog opened in loginWithWechatCode is dismissed here on
     * every outcome.
     */
    private void completeLogin(WXUserInfo wxUserInfo) {
        app.loginWithWeixin(wxUserInfo.getUnionId(), wxUserInfo.getOpenid(), wxUserInfo.getHeadImgUrl(), wxUserInfo.getNickname(), wxUserInfo.getSex(), new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                progressDialog.dismiss();
                if (0 == resultObj.errorCode) {
                    Toast.makeText(LoginAty.this, "登录成功", Toast.LENGTH_SHORT).show();
                    //存储用户信息
                    try {
                        JSONObject data = resultObj.json.getJSONObject("data");
                        app.saveUserInfo(data);
                        Intent intent=new Intent(LoginAty.this,MainActivity.class);
                        setResult(1, intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginAty.this, "出错了", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginAty.this, resultObj.errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loginWithWechatCode(String wechatCode) {
        // The dialog stays open across the WeChat exchange and, on success, through completeLogin.
        progressDialog.show();
        app.exchangeWeixinCode(app.wechatCode, new DefaultCallback() {
            @Override
            public void handleResponse(ResponseObj resultObj) {
                if (0 == resultObj.errorCode) {
                    // Code 0 already means openid and unionid were returned; isValid adds
                    // WXUserInfo's own check before the server login.
                    WXUserInfo wxUserInfo = new WXUserInfo(resultObj.json);
                    if (wxUserInfo.isValid()) {
                        completeLogin(wxUserInfo);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(LoginAty.this, "数据异常", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(LoginAty.this, resultObj.errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void hideKeyboard() {
        // Uses the code field's window token when that field is activated, and otherwise the phone
        // field's. It runs on every button click and at the end of onCreate.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (codeInput.isActivated()) {
            imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
        }
    }
}
