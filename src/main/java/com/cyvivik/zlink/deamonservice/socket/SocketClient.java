package com.cyvivik.zlink.deamonservice.socket;

import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.zlink.deamonservice.message.MessageModels.BaseMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.BtInfoMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.CpModeChangeMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.HardKeyMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.InfoData;
import com.cyvivik.zlink.deamonservice.message.MessageModels.LogNoticeMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.NoticeMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.PhoneInfoMsg;
import com.cyvivik.zlink.deamonservice.message.MessageModels.RawMessage;
import com.cyvivik.zlink.deamonservice.message.MessageModels.StateData;
import com.obsalix.commonlib.utils.log.AppLog;

import app.auth.HexCodec.MessageHeader;
import app.auth.HexCodec.MessageParam;
import app.auth.HexCodec.MessageParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class SocketClient implements Callback {
    protected final String tag = getClass().getSimpleName();
    protected Socket socket;
    protected OutputStream outputStream;
    protected MessageListener messageListener;
    /**
     * One flag object is shared by the reader and writer threads and reset by connect; setting
     * stopped ends both loops.
     */
    protected SocketState state = new SocketState();
    protected Observer dataCallback;
    protected InputStream inputStream;
    /**
     * Guarded by this object's monitor through the synchronized accessors, unlike connect, which
     * uses the separate lock object.
     */
    private boolean mConnected = false;
    private boolean needRead = false;

    /**
     * Set to the current time only at the start of a connect attempt and reset to zero afterwards.
     */
    private long lastActiveTime = 0;

    public interface MessageListener {
        void onMessage(NoticeMsg msg);
    }

    class QueuedMessage{
        String cmd;
        byte[] payload;
        byte[] rawBytes;
    }
    /**
     * Holds at most 50 pending messages; offer never blocks, so extra messages are dropped and
     * logged.
     */
    ArrayBlockingQueue<QueuedMessage> sendQueue = new ArrayBlockingQueue(50);
    class SocketState{
        boolean stopped = false;
    }

    private Object lock = new Object();

    /**
     * Returns the existing socket if already marked connected, null if the connect fails or times
     * out after 2000 ms, and otherwise the new socket with its writer thread and, when needRead is
     * true, its reader thread started.
     */
    public Socket connect(int port, boolean needRead)throws IOException {
        if(dataCallback == null){
            throw new RuntimeException(" mIOnGetDataCB must not null!");
        }
        synchronized (lock){
            if(isSocketReady()){
                AppLog.logInfoMessage(tag," beginSocket, already Connected !!!!!!!!!! ");
                return socket;
            }
            this.lastActiveTime = System.currentTimeMillis();
            this.needRead = needRead;
            state.stopped = false;
            // The flag is set before the connect attempt, so a concurrent isSocketReady call
            // already sees true while the connect is still pending.
            setConnected(true);

            try {
                if(this.socket!=null){
                    socket = null;
                }
                socket = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", port);
                socket.connect(socketAddress, 2000);
            } catch (IOException e) {
                Log.i("zj"+port, "SocConnectException:" + e);
                // Any IOException here, including a refused connection, clears the active time and
                // the connected flag and makes connect return null instead of throwing.
                lastActiveTime =0;
                setConnected(false);
                return null;
            }
            // A linger time of zero makes close reset the connection at once rather than waiting
            // for unsent data.
            socket.setSoLinger(true, 0);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);

            outputStream = socket.getOutputStream();
            if (this.needRead) {
                inputStream = socket.getInputStream();
                startReadThread();
            }
            startWriteThread();
            // Clearing the timestamp makes isRecentlyActive false once the connect attempt has
            // finished.
            lastActiveTime =0;
        }

        return socket;
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    public void setDataCallback(Callback.Observer callback) {
        this.dataCallback = callback;
    }

    public void sendCommand(String command) {
        enqueue(command,null);
    }

    protected void sendRequest(short cmdId) {
        sendRequestWithParams(cmdId, null);
    }

    /**
     * The header built from the command id and optional parameters is serialized by MessageParser
     * and queued as raw bytes, so it is sent without the 128-byte command field.
     */
    protected void sendRequestWithParams(short cmdId, List<MessageParam> params) {
        MessageHeader header = new MessageHeader(cmdId, params);
        MessageParser parser = new MessageParser(header);
        enqueueRaw(parser.build());
    }


    private void startWriteThread(){
        new WriteThread().start();
    }

    /**
     * Reads the rest of a frame whose total length comes from the header bytes in buff; the 9
     * header bytes are not read again. For example, a length of 25 means a 16-byte body is read.
     * Returns null on a length below 9, a read failure or an invalid body.
     */
    protected BaseMsg parseMessage(byte[] buff, SocketState state) {
        int len = MessageParser.lengthOf(buff);
        if (len < 9) {
            Log.i("zjsc", " convertHead9ToMsg, msg length Err: " + len);
            return null;
        }

        // the 9-byte head is excluded from the body length
        byte[] msgBody = new byte[len - 9];

        // readFully returns -2 on a broken stream; a stop part way through returns the partial
        // count, which is not negative.
        int readedSize = readFully(msgBody, state);
        if (readedSize < 0) {
            return null;
        }
        if (!MessageParser.isValid(msgBody)) {
            Log.i("zjsc", " convertHead9ToMsg, msgBody data Err.");
            return null;
        }
        MessageParser parser = new MessageParser(msgBody);

        MessageHeader header = parser.parse();

        BaseMsg msg;

        switch (header.msgType) {
            case 257:
                msg = StateData.parse(header);
                break;
            case 260:
                msg = InfoData.parse(header);
                break;
            case 264:
                msg = NoticeMsg.parse(header);
                break;
            case 272:
                msg = BtInfoMsg.parse(header);
                break;
            case 1026:
                msg = HardKeyMsg.parse(header);
                break;
            case 274:
                msg = LogNoticeMsg.parse(header);
                break;
            case 275:
                msg = CpModeChangeMsg.parse(header);
                break;
            case 276:
                msg = PhoneInfoMsg.parse(header);
                break;

                // Message types without their own class are kept as a raw wrapper rather than
                // dropped.
                default:
                    msg=RawMessage.wrap(header);
                    break;
        }
        return msg;
    }

    public synchronized void setConnected(boolean bool) {
        mConnected = bool;
        Log.i("zj","setIsConnected: "+bool);
    }
    class WriteThread extends Thread{
        @Override
        public void run() {
            // The 10 ms poll timeout lets the loop recheck the stopped flag even when nothing is
            // queued.
            while (!state.stopped){
                QueuedMessage msg = null;
                try {
                    msg = sendQueue.poll(10, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    AppLog.logException(tag,e);
                }
                if(state.stopped)
                    break;
                if(msg == null)
                    continue;

                boolean writeRst = true;
                // Raw frames take precedence; otherwise the command field and payload are written.
                if(msg.rawBytes != null){
                    writeRst = writeMessage(null,msg.rawBytes);
                }else {
                    writeRst = writeMessage(msg.cmd,msg.payload);
                }

                // A failure during an intended stop is ignored, so stopSocket does not trigger the
                // break callback.
                if(!writeRst && !state.stopped){
                    handleSocketBreak();
                }
            }
        }
    }
    /**
     * The array is queued as given, so the caller must not change it before it is written.
     */
    public void enqueueRaw(byte[] data){
        QueuedMessage msg = new QueuedMessage();
        msg.rawBytes = data;
        if(!sendQueue.offer(msg)){
            AppLog.logInfoMessage(tag,"========================= " +tag+ " offer msg to Que Faild!!!!");
        }
    }
    /**
     * Writes the command as a zero-padded 128-byte field, then the payload, then flushes. A null
     * or empty command writes only the payload. Returns false if the socket is missing or closed
     * or any write throws.
     */
    public boolean writeMessage(String command, byte[] payload) {
        if (socket == null || socket.isOutputShutdown() || socket.isClosed()) {
            return false;
        }
        try {
            if (!TextUtils.isEmpty(command)) {
                byte[] commandBytes = command.getBytes("utf-8");

                // the command is sent as a zero-padded 128-byte field
                byte[] buff = new byte[128];
                // A command longer than 128 UTF-8 bytes makes arraycopy throw, which the catch
                // below reports as a failed write.
                System.arraycopy(commandBytes, 0, buff, 0, commandBytes.length);
                outputStream.write(buff);

            }
            if (payload != null && payload.length > 0) {
                outputStream.write(payload);
            }
            outputStream.flush();
        } catch (Exception e) {
            AppLog.logException(tag, e);
            return false;
        }

        return true;
    }

    /**
     * Loops because a single read may return fewer bytes than requested. Returns the byte count,
     * or -2 on an exception or end of stream.
     */
    protected int readFully(byte[] buff, SocketState state) {
        int readedLen = 0;

        while (!state.stopped && readedLen < buff.length) {
            int actualReaded;
            try {
                actualReaded = inputStream.read(buff, readedLen, buff.length - readedLen);
            } catch (Exception e) {
                AppLog.logInfoMessage(tag, "socket break....");
                return -2;
            }
            readedLen += actualReaded;
            if (actualReaded == -1) {
                AppLog.logInfoMessage(tag, "socket read end-data.");
                return -2;
            }
        }
        return readedLen;
    }

    protected void startReadThread(){
        Thread readThread = new Thread(){
            @Override
            public void run() {
                super.run();
                AppLog.logInfoMessage(tag," beginToGetData ... run");
                while (!state.stopped){
                    // Each pass reads a full 128-byte block, and the block's contents are not used
                    // further; the loop only detects when the stream breaks.
                    byte[] posBuff = new byte[128];
                    try{
                        int readRst = readFully(posBuff,state);
                        // The stopped check comes first, so a read ended by stopSocket's
                        // shutdownInput exits quietly instead of reporting a break.
                        if(state.stopped || readRst == -1)
                            break;

                        if(readRst == -2){
                            handleSocketBreak();
                            break;
                        }
                    }catch (Exception e){
                        AppLog.logException(tag,e);
                        break;
                    }
                }
                AppLog.logInfoMessage(tag," GetData......end ");

            }
        };
        readThread.start();
    }


    /**
     * The payload is copied so the caller may reuse its buffer; a null or empty payload leaves the
     * message's payload null.
     */
    public void enqueue(String command, byte[] payload){
        QueuedMessage msg = new QueuedMessage();
        msg.cmd = command;
        if(payload != null && payload.length > 0){
            msg.payload = new byte[payload.length];
            System.arraycopy(payload, 0, msg.payload, 0, msg.payload.length);
        }

        if(!sendQueue.offer(msg)){
            AppLog.logInfoMessage(tag,"========================= offer msg to Que Faild!!!!");
        }
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    /**
     * True only within 4000 ms of the start of a connect attempt that has not yet finished.
     */
    public boolean isRecentlyActive() {
        return System.currentTimeMillis() - lastActiveTime < 4000;
    }

    /**
     * Only the connected flag is checked, so this is true from the start of a connect attempt even
     * before the socket is open.
     */
    public boolean isSocketReady() {

        return isConnected();
    }

    /**
     * Reader and writer threads can both reach this method when the connection fails.
     */
    protected void handleSocketBreak(){
        AppLog.logInfoMessage(tag,"====================== "+tag+ " onSocketBreak, start");
        // The callback is notified before stopped is set and the socket is closed.
        dataCallback.onSocketBreak();
        onChange();
        state.stopped = true;
        if(socket != null)
        {
            try {
                socket.close();
            } catch (IOException e) {
                AppLog.logException(tag, e);
            }
        }
        setConnected(false);
        AppLog.logInfoMessage(tag," ====================== " +tag+"onSocketBreak, end");

    }
    public void stopSocket() {
        if(socket == null) {
            AppLog.logErrorMessage(tag, "socket is null !!!");
            return;
        }
        AppLog.logInfoMessage(tag," \n\n ============================ to stopSocket... =======================  ");
        try {
            // Setting stopped before shutting down the streams makes the threads treat the
            // resulting read and write failures as a stop rather than a break.
            state.stopped = true;
            // Shutting down input unblocks a reader thread waiting in read.
            if(needRead && !socket.isInputShutdown()){
                socket.shutdownInput();
            }

            if(!socket.isOutputShutdown()){
                socket.shutdownOutput();
            }
            socket.close();
        } catch (IOException e) {
            AppLog.logException(tag,e);
        }
        setConnected(false);
        AppLog.logInfoMessage(tag,  " ============================ to stopSocket...end ======================= \n\n ");
    }

}
