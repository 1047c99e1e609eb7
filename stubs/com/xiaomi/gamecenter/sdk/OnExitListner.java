// Stand-in for the Xiaomi game SDK's exit callback (called members only; the SDK's own spelling).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
