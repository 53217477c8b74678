package com.cyvivik.zlink.deamonservice;

import com.cyvivik.zlink.deamonservice.message.MessageModels.CpModeChangeMsg;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import app.config.GlobalDataManager;
import host.HostRunner;

import static org.junit.Assert.assertEquals;

/** The edge rules of the phone's mode changes (275): which change of which mode gives which broadcast. */
@RunWith(HostRunner.class)
public class DeamonServiceModeChangeTest {

    @Test
    public void edgesOfTheModes() {
        DeamonService service = new DeamonService();
        GlobalDataManager.getInstance().setLastModeChange(new CpModeChangeMsg());
        // call, turn-by-turn, speech, main audio, alt audio -> the broadcasts this change gives
        Object[][] steps = {
                {new int[]{1, 0, 0, 4, 0}, "PHONE_CALL_ON"}, // ringing at once: the call, no ring edge yet
                {new int[]{0, 0, 0, 0, 0}, "PHONE_CALL_OFF"}, // a call ending while it rings: no ring edge
                {new int[]{2, 0, 0, 3, 0}, "SIRI_ON"},
                {new int[]{1, 0, 0, 4, 0}, "PHONE_CALL_ON", "SIRI_OFF"}, // call and voice assistant together
        };
        int seen = 0;
        for (Object[] step : steps) {
            int[] m = (int[]) step[0];
            CpModeChangeMsg msg = new CpModeChangeMsg();
            msg.phoneCallMode = (byte) m[0];
            msg.turnByTurnMode = (byte) m[1];
            msg.speechMode = (byte) m[2];
            msg.mainAudioMode = m[3];
            msg.altAudioMode = m[4];
            service.btInfoListener.onCpModeChange(msg);
            List<String> all = DeamonServicePhoneEventsTest.statuses();
            assertEquals(Arrays.toString(m), Arrays.asList(step).subList(1, step.length), all.subList(seen, all.size()));
            seen = all.size();
        }
    }
}
