/*
 * Sends touch events as text commands and adds logging around socket break and stop, otherwise
 * keeping SocketClient's behaviour.
 */
package com.cyvivik.zlink.deamonservice.socket;

import com.obsalix.commonlib.utils.log.AppLog;

public class TouchClient extends SocketClient {

    /**
     * Holds no queued data, so a connection change needs no reset.
     */
    @Override
    public void onChange() {

    }

    /**
     * Actions 0, 1 and 2 map to UP, DOWN and MOVE, and any other value leaves the state empty.
     * Example: sendTouch(1, 100, 200) sends "TOUCH#STATE:DOWN#100:200#".
     */
    public void sendTouch(int action, int x, int y) {
        StringBuffer stringBuffer = new StringBuffer();
        String info = "#STATE:#";
        switch (action) {
            case 0:
                info = "#STATE:" + "UP" + "#";
                break;
            case 1:
                info = "#STATE:" + "DOWN" + "#";
                break;
            case 2:
                info = "#STATE:" + "MOVE" + "#";
                break;
        }
        stringBuffer.append("TOUCH").append(info).append(x).append(":").append(y).append("#");
        sendCommand(stringBuffer.toString());
    }

    @Override
    protected void handleSocketBreak() {
        AppLog.logInfoMessage(tag, "onSocketBreak..........");
        super.handleSocketBreak();
    }

    @Override
    public void stopSocket() {
        AppLog.logInfoMessage(tag, "stopSocket..........");
        super.stopSocket();
    }
}
