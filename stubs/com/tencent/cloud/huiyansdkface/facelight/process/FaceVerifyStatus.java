/*
 * Stand-in for the face SDK's FaceVerifyStatus (the SDK is not available here): only its Mode
 * enum, the kind of face check asked for. The app asks for one kind, the desensitised check
 * ("data_mode_desense" in its sign requests).
 */
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {

    public enum Mode {
        DESENSE
    }
}
