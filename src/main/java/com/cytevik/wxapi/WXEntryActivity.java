/*
 * Activity the WeChat SDK opens with its response: it hands the intent to the SDK handler, which
 * calls onResp here, and then closes without showing anything. Only a successful auth response
 * leaves its code in the application's wechatCode.
 */
package com.cytevik.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cytevik.BMApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调: 授权成功时保存 code, 由 MainActivity / LoginAty 的 onResume 读取
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BMApplication) getApplication()).wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A failed auth and any other response type leave the earlier wechatCode untouched.
        if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
            ((BMApplication) getApplication()).wechatCode = ((SendAuth.Resp) resp).code;
        }
    }
}
