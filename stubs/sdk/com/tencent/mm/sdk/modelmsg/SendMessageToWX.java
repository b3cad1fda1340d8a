// Stand-in for the WeChat SDK (com.tencent.mm.sdk): sending a message to a WeChat chat or to moments.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    /** A message request (type 2) to the scene a friend picks (session) or to moments (timeline). */
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("wx_req_scene", scene);
            bundle.putString("wx_msg_title", message.title);
            bundle.putString("wx_msg_description", message.description);
            message.mediaObject.toBundle(bundle);
        }
    }
}
