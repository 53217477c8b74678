package com.cyvivik.zlink.deamonservice.socket;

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

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import app.auth.HexCodec.MessageHeader;
import app.auth.HexCodec.MessageParam;
import app.auth.HexCodec.MessageParser;
import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The message-type table of the binary channels: each type the daemon sends becomes the message its consumer reads. */
@RunWith(HostRunner.class)
public class SocketClientTest {

    @Test
    public void eachTypeBecomesItsMessage() {
        assertEquals(2, ((StateData) read(257, new MessageParam(0, (byte) 2))).state);
        assertEquals("HW1", ((InfoData) read(260, new MessageParam(0, "HW1"))).hwId);
        assertEquals(18, ((NoticeMsg) read(264, new MessageParam(0, (byte) 18))).noticeMsg);
        assertEquals("AA:BB", ((BtInfoMsg) read(272, new MessageParam(2, "AA:BB"))).remoteMac);
        assertEquals("err", ((LogNoticeMsg) read(274, new MessageParam(0, "err"))).level);
        assertEquals(1, ((CpModeChangeMsg) read(275, new MessageParam(0, (byte) 1))).phoneCallMode);
        assertEquals("Alice", ((PhoneInfoMsg) read(276, new MessageParam(0, "Alice"))).name);
        HardKeyMsg key = (HardKeyMsg) read(1026, new MessageParam(0, (short) 1501), new MessageParam(1, (byte) 1));
        assertEquals(1501, key.keyCode);
        assertEquals("DOWN", key.state);
        assertTrue(read(514, new MessageParam(0, new byte[]{7})) instanceof RawMessage);
    }

    @Test
    public void badBodyGivesNoMessage() {
        byte[] frame = frame(257, new MessageParam(0, (byte) 2));
        frame[frame.length - 2] = 9; // the param claims more bytes than the frame holds
        assertNull(new Reader().read(frame));
    }

    static BaseMsg read(int type, MessageParam... params) {
        BaseMsg msg = new Reader().read(frame(type, params));
        assertEquals(type, msg instanceof RawMessage ? type : msg.msgType);
        return msg;
    }

    static byte[] frame(int type, MessageParam... params) {
        return new MessageParser(new MessageHeader((short) type, Arrays.asList(params))).build();
    }

    /** Reads one frame as the channels' read loops do: the 9-byte head, then parseMessage reads the body. */
    static class Reader extends SocketClient {
        @Override
        public void onChange() {
        }

        BaseMsg read(byte[] frame) {
            inputStream = new ByteArrayInputStream(frame, 9, frame.length - 9);
            return parseMessage(Arrays.copyOf(frame, 9), state);
        }
    }
}
