/*
 * Receives GlobalAssistant's door timer countdown: remaining milliseconds per tick, then finish.
 */
package com.jallera.thermatikneo.utils;

public interface OnDoorOpenTimerListener {

    void onTick(long millisUntilFinished);
    void onFinish();

}
