/*
 * requestExec posts a filled GetFaceIdParam as the JSON body to url with the given WeOkHttp
 * client, and the client hands a GetFaceIdResponse to the callback. The public fields of the three
 * nested classes are the JSON keys, so renaming a field changes the wire format.
 */
package com.elmerex.card.facesc;

import com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp;
import com.tencent.cloud.huiyansdkface.wehttp2.WeReq;

/**
 * The faceId request of the face check: posts the order and customer as a JSON object to the
 * getfaceid address and hands the parsed reply, {"code", "msg", "result": {"faceId"}}, to the
 * callback ("0" = ok).
 */
public class GetFaceId_sc {

    public static void requestExec(WeOkHttp client, String url, GetFaceIdParam param,
                                   WeReq.Callback<GetFaceIdResponse> callback) {
        client.post(url).bodyJson(param).execute(callback);
    }

    public static class GetFaceIdParam {
        public String orderNo;
        public String webankAppId;
        public String version;
        public String userId;
        public String sign;
        public String name;
        public String idNo;
    }

    public static class GetFaceIdResponse {
        public String code;
        public String msg;
        public Result result;
    }

    public static class Result {
        public String faceId;
    }
}
