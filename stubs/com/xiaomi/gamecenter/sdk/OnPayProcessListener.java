// Stand-in for the Xiaomi game SDK's pay callback (called members only).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
