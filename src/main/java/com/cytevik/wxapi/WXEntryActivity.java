package com.cytevik.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cytevik.BMApplication;
import com.wechat.sdk.open.api.WxApiEventHandler;
import com.wechat.sdk.open.model.auth.AuthResponse;

/**
 * 微信回调: 授权成功时保存 code, 由 MainActivity / LoginAty 的 onResume 读取
 */
public class WXEntryActivity extends Activity implements WxApiEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BMApplication) getApplication()).wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResponse(AuthResponse response) {
        if (response.errCode == 0) {
            ((BMApplication) getApplication()).wechatCode = response.code;
        }
    }
}
