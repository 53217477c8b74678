package com.cyvivik.zlink.deamonservice.socket;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import app.auth.HexCodec.MessageHeader;
import app.auth.HexCodec.MessageParam;
import app.auth.HexCodec.MessageParser;
import host.HostRunner;

import static org.junit.Assert.assertNull;

/** A frame whose body is bad gives the channels' read loops no message (the only test of that branch). */
@RunWith(HostRunner.class)
public class SocketClientTest {

    @Test
    public void badBodyGivesNoMessage() {
        byte[] frame = new MessageParser(new MessageHeader((short) 257, Arrays.asList(new MessageParam(0, (byte) 2)))).build();
        frame[frame.length - 2] = 9; // the param claims more bytes than the frame holds
        SocketClient reader = new SocketClient() {
            @Override
            public void onChange() {
            }
        };
        reader.inputStream = new ByteArrayInputStream(frame, 9, frame.length - 9);
        assertNull(reader.parseMessage(Arrays.copyOf(frame, 9), reader.state));
    }
}
