/*
 * Plain message classes whose public fields are filled from a MessageHeader, plus helpers that
 * turn audio format numbers into Android audio constants. Each static parse creates an empty
 * object, copies reader.msgType into the msgType inherited from BaseMsg, then reads parameters by
 * position. Most parsers check that a parameter is present first, so an absent one leaves its
 * field at null, zero or false. RawMessage keeps the header itself instead of reading it, and the
 * toString methods give one-line text of the decoded fields.
 */
package com.cyvivik.zlink.deamonservice.message;

import app.auth.HexCodec.MessageHeader;
import app.auth.HexCodec.MessageParam;

public class MessageModels {

    /**
     * Common base holding the message type; every parse factory copies it from the header, while
     * RawMessage.wrap leaves it at 0.
     */
    public static class BaseMsg {
        public short msgType;
    }

    /**
     * Has no parse factory, so its fields are set directly; toString prints all six of them.
     */
    public static class MicReqData extends BaseMsg {
        public String cmd;
        public String type;
        public int channel;
        public int frequence;
        public int sampleBit;
        public int length;

        @Override
        public String toString() {
            return "MicReqData{" +
                    "cmd='" + cmd + '\'' +
                    ", type='" + type + '\'' +
                    ", channel=" + channel +
                    ", frequence=" + frequence +
                    ", sampleBit=" + sampleBit +
                    ", length=" + length +
                    '}';
        }
    }

    /**
     * Wraps an undecoded header so that later code can read its parameters itself.
     */
    public static class RawMessage extends BaseMsg {
        public MessageHeader reader;

        /**
         * Stores the reader as given; msgType is not copied and so stays 0, unlike in the parse
         * factories.
         */
        public static RawMessage wrap(MessageHeader reader) {
            RawMessage p = new RawMessage();
            p.reader = reader;
            return p;
        }
    }

    /**
     * Holds one video payload with its size; toString prints type, size and length but not the
     * data bytes.
     */
    public static class VideoData extends BaseMsg {
        public byte[] data;
        public int width;
        public int height;
        public int length;
        public String videoType;

        @Override
        public String toString() {
            return "VideoData{" +
                    "v_type='" + videoType + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", length=" + length +
                    '}';
        }
    }

    public static class AudioData extends BaseMsg {
        public String type;
        public int sampleRate;
        public int channel;
        public int channelCount;
        public int sampleBits;
        public int bits;
        public int streamType;
        public int length;
        public byte[] data;

        /**
         * Playback time of length bytes of PCM: the byte count divided by bytes per sample,
         * channel count and sample rate, then scaled to milliseconds. Example: length 3840,
         * sampleBits 16, channelCount 2 and sampleRate 48000 give 3840*1000/2/2/48000 = 20 ms.
         */
        public float durationMs() {
            // A zero length returns 0 before any division, so an empty chunk lasts 0 ms whatever
            // its format fields hold.
            if (length == 0) {
                return 0;
            }
            // Multiplying by 1000f turns the rest into float arithmetic, which keeps fractions of
            // a millisecond and avoids int overflow for large lengths; only sampleBits/8 is
            // computed as an int first, so 16 bits becomes 2 bytes.
            return length * 1000f / (sampleBits / 8) / channelCount / sampleRate;

        }

        /**
         * Prints channel and bits, but not the channelCount and sampleBits fields that durationMs
         * uses.
         */
        @Override
        public String toString() {
            return "AudioData{" +
                    ", type=" + type +
                    ", sample=" + sampleRate +
                    ", channel=" + channel +
                    ", bits=" + bits +
                    ", streamT=" + streamType +
                    ", length=" + length +
                    '}';
        }
    }

    public static class InfoData extends BaseMsg {
        public String hwId;
        public String msg;
        public boolean mfiFake;

        /**
         * Params 0 and 1 are read as strings and param 2 as a byte, each only if getParam returns
         * non-null. mfiFake is true only when that byte equals 1, so 0, 2 or a missing param all
         * give false.
         */
        public static InfoData parse(MessageHeader reader) {
            InfoData p = new InfoData();
            p.msgType = reader.msgType;

            MessageParam param;
            if ((param = reader.getParam(0)) != null) {
                p.hwId = param.asString();
            }
            if ((param = reader.getParam(1)) != null) {
                p.msg = param.asString();
            }
            if ((param = reader.getParam(2)) != null) {
                p.mfiFake = param.asByte() == 1;
            }
            return p;
        }

        public String toString() {
            return "InfoData{" +
                    "hwId='" + hwId + '\'' +
                    "msg='" + msg + '\'' +
                    "isMfiFake='" + mfiFake + '\'' +
                    '}';
        }
    }

    public static class StateData extends BaseMsg {
        public byte state;

        /**
         * Reads a single byte state from param 0; without that param the state stays 0.
         */
        public static StateData parse(MessageHeader reader) {
            StateData p = new StateData();
            p.msgType = reader.msgType;
            MessageParam param;
            if ((param = reader.getParam(0)) != null) {
                p.state = param.asByte();
            }
            return p;
        }

        public String toString() {
            return "StateData{" +
                    "state='" + state + '\'' +
                    '}';
        }
    }

    public static class PhoneInfoMsg extends BaseMsg {
        public String name;
        public String mac;
        public String btName;
        public String btMac;

        /**
         * Checks hasParam before each getParam, reading four strings in order: name, mac,
         * Bluetooth name and Bluetooth mac.
         */
        public static PhoneInfoMsg parse(MessageHeader reader) {
            PhoneInfoMsg msg = new PhoneInfoMsg();
            msg.msgType = reader.msgType;
            if (reader.hasParam(0)) {
                msg.name = reader.getParam(0).asString();
            }
            if (reader.hasParam(1)) {
                msg.mac = reader.getParam(1).asString();
            }
            if (reader.hasParam(2)) {
                msg.btName = reader.getParam(2).asString();
            }
            if (reader.hasParam(3)) {
                msg.btMac = reader.getParam(3).asString();
            }
            return msg;
        }

        public String toString() {
            return "PhoneInfoMsg{" +
                    "msgType=" + msgType +
                    ", name='" + name + '\'' +
                    ", mac='" + mac + '\'' +
                    ", btName='" + btName + '\'' +
                    ", btMac='" + btMac + '\'' +
                    '}';
        }
    }

    /**
     * Not a BaseMsg and has no parser: it just pairs a key code with an icon resource id and a
     * display name.
     */
    public static class KeyCodeInfo {
        public int keyCode;
        public int keyIconRes;
        public String keyName;

        public KeyCodeInfo(int keyCode, int keyIconRes, String keyName) {
            this.keyCode = keyCode;
            this.keyIconRes = keyIconRes;
            this.keyName = keyName;
        }

        public String toString() {
            return "KeyCodeInfo{" +
                    "keyCode=" + keyCode +
                    ", keyIconRes=" + keyIconRes +
                    ", keyName='" + keyName + '\'' +
                    '}';
        }

    }


    /**
     * Each flag is a distinct bit (1, 2, 4, 8), so OR-ing any set of them gives a mask from 0 to
     * 15 that tells the set apart, for example 1 | 4 = 5.
     */
    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    public static int FLAG_FOUR = 4;
    public static int FLAG_EIGHT = 8;

    public static class HardKeyMsg extends BaseMsg {
        public short keyCode = 0x0000;
        public String state;

        /**
         * Unlike the other parsers, it reads params 0 and 1 with no presence check. Param 0
         * becomes the short key code, and param 1 is a byte that stateName turns into text.
         */
        public static HardKeyMsg parse(MessageHeader reader) {
            HardKeyMsg msg = new HardKeyMsg();
            msg.msgType = reader.msgType;
            MessageParam param1 = reader.getParam(0);
            MessageParam param2 = reader.getParam(1);
            msg.keyCode = param1.asShort();
            byte state = param2.asByte();
            msg.state = stateName(state);
            return msg;
        }

        /**
         * Maps 0 to UP and 1 to DOWN; any other byte gives an empty string rather than null, so
         * the state field is never null after parse.
         */
        public static String stateName(byte state) {
            switch (state) {
                case 0:
                    return "UP";
                case 1:
                    return "DOWN";

                default:
                    return "";
            }
        }


        public String toString() {
            return "HardKeyMsg{" +
                    "msgType='" + msgType + '\'' +
                    ", keyCode=" + keyCode +
                    ", state=" + state +
                    '}';
        }
    }

    public static class NoticeMsg extends BaseMsg {
        public byte noticeMsg;

        /**
         * A missing param 0 leaves noticeMsg at 0.
         */
        public static NoticeMsg parse(MessageHeader reader) {
            NoticeMsg msg = new NoticeMsg();
            msg.msgType = reader.msgType;
            MessageParam param = reader.getParam(0);
            if (param != null) {
                msg.noticeMsg = param.asByte();
            }
            return msg;
        }

        public String toString() {
            return "NoticeMsg{" +
                    "noticeMsg='" + noticeMsg + '\'' +
                    '}';
        }
    }

    public static class LogNoticeMsg extends BaseMsg {
        public String level;
        public String message;

        /**
         * Param 0 is the level and param 1 the message text; each stays null when its param is
         * absent.
         */
        public static LogNoticeMsg parse(MessageHeader reader) {
            LogNoticeMsg msg = new LogNoticeMsg();
            msg.msgType = reader.msgType;
            if (reader.hasParam(0)) {
                msg.level = reader.getParam(0).asString();
            }
            if (reader.hasParam(1)) {
                msg.message = reader.getParam(1).asString();
            }
            return msg;
        }

        /**
         * The msgType text here is a fixed literal, not read from the msgType field.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("LogNoticeMsg{");
            b.append("msgType= 0x0113");
            b.append(", level='").append(level).append('\'');
            b.append(", msg='").append(message).append('\'');
            b.append('}');
            return b.toString();
        }
    }

    public static class BtInfoMsg extends BaseMsg {
        public String localMac;
        public String localName;
        public String remoteMac;
        public String remoteName;

        /**
         * Params 0 to 3 map to local mac, local name, remote mac and remote name, each read only
         * when hasParam reports it.
         */
        public static BtInfoMsg parse(MessageHeader reader) {
            BtInfoMsg msg = new BtInfoMsg();
            msg.msgType = reader.msgType;
            if (reader.hasParam(0)) {
                msg.localMac = reader.getParam(0).asString();
            }
            if (reader.hasParam(1)) {
                msg.localName = reader.getParam(1).asString();
            }
            if (reader.hasParam(2)) {
                msg.remoteMac = reader.getParam(2).asString();
            }
            if (reader.hasParam(3)) {
                msg.remoteName = reader.getParam(3).asString();
            }
            return msg;
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("BTInfoMsg{");
            b.append("msgType=").append(msgType);
            b.append(", localBtMac='").append(localMac).append('\'');
            b.append(", localBtName='").append(localName).append('\'');
            b.append(", remoteBtMac='").append(remoteMac).append('\'');
            b.append(", remoteBtName='").append(remoteName).append('\'');
            b.append('}');
            return b.toString();
        }
    }

    public static class CpModeChangeMsg extends BaseMsg {
        public byte phoneCallMode;
        public byte turnByTurnMode;
        public byte speechMode;
        public int mainAudioMode;
        public int altAudioMode;

        /**
         * All five params are read as bytes. The last two are widened into int fields, so a
         * negative byte keeps its sign, for example -1 stays -1.
         */
        public static CpModeChangeMsg parse(MessageHeader reader) {
            CpModeChangeMsg msg = new CpModeChangeMsg();
            msg.msgType = reader.msgType;
            if (reader.hasParam(0)) {
                msg.phoneCallMode = reader.getParam(0).asByte();
            }
            if (reader.hasParam(1)) {
                msg.turnByTurnMode = reader.getParam(1).asByte();
            }
            if (reader.hasParam(2)) {
                msg.speechMode = reader.getParam(2).asByte();
            }
            if (reader.hasParam(3)) {
                msg.mainAudioMode = reader.getParam(3).asByte();
            }
            if (reader.hasParam(4)) {
                msg.altAudioMode = reader.getParam(4).asByte();
            }
            return msg;
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("CPModeChangeMsg{");
            b.append("phoneCallMode=").append(phoneCallMode);
            b.append(", turnByTurnMode=").append(turnByTurnMode);
            b.append(", speechMode=").append(speechMode);
            b.append(", mainAudioMode=").append(mainAudioMode);
            b.append(", altAudioMode=").append(altAudioMode);
            b.append('}');
            return b.toString();
        }
    }

    /**
     * Converts the PCM format of an AUDIO or MIC head into android.media.AudioFormat values.
     */
    public static class ModeMapper {
        public static int passThrough(int i) {
            return i;
        }

        /**
         * 8 bits maps to 3, the value of AudioFormat.ENCODING_PCM_8BIT. Every other width, 24 or
         * 32 included, falls back to 2, ENCODING_PCM_16BIT.
         */
        public static int toEncoding(int bits) {
            if (bits == 8) {
                return 3;
            }
            return 2;
        }

        /**
         * 1 channel maps to 2 and 2 channels to 3, the values of
         * AudioFormat.CHANNEL_CONFIGURATION_MONO and CHANNEL_CONFIGURATION_STEREO. Any other count
         * gives 0, CHANNEL_CONFIGURATION_INVALID.
         */
        public static int toChannelConfig(int channels) {
            switch (channels) {
                case 1:
                    return 2;
                case 2:
                    return 3;
                default:
                    return 0;
            }
        }

        /**
         * Reverses toEncoding for sizing: encoding 3 gives 1 byte, and 2 or any unknown encoding
         * gives 2. So toEncoding(8) followed by this yields 1, and toEncoding(16) yields 2.
         */
        public static int bytesPerSample(int encoding) {
            switch (encoding) {
                case 2:
                default:
                    return 2;
                case 3:
                    return 1;

            }
        }
    }
}
