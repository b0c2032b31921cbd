/*
 * Turns raw input values into readable labels, mainly for logging. GetKeyCode maps a key code to
 * its constant name through a fixed switch. GetKeySources splits a source bit field into the
 * InputDevice source masks it fully contains, names each one with getKeySource and joins the names
 * with commas. All methods are static and keep no state between calls.
 */
package com.syrelio.budka.taxitv.utils;

import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Key event mapping
 */
public class KeyMapper
{
    /**
     * Returns the name for codes 0 through 288 and the plain decimal text for anything else, so no
     * input throws or returns null; for example 289 gives "289" and -1 gives "-1". The labels
     * follow the names of the platform KeyEvent KEYCODE_ constants with the same values. A code
     * beyond this table shows up as a bare number until a case is added here.
     */
    public static String GetKeyCode(int keyCode)
    {
        switch (keyCode)
        {
            // Zero has its own label, so it never reaches the numeric default.
            case 0: return "KEYCODE_UNKNOWN";
            case 1: return "KEYCODE_SOFT_LEFT";
            case 2: return "KEYCODE_SOFT_RIGHT";
            case 3: return "KEYCODE_HOME";
            case 4: return "KEYCODE_BACK";
            case 5: return "KEYCODE_CALL";
            case 6: return "KEYCODE_ENDCALL";
            // Top-row digits run over 7..16, so the code minus 7 is the digit: 12 gives KEYCODE_5.
            case 7: return "KEYCODE_0";
            case 8: return "KEYCODE_1";
            case 9: return "KEYCODE_2";
            case 10: return "KEYCODE_3";
            case 11: return "KEYCODE_4";
            case 12: return "KEYCODE_5";
            case 13: return "KEYCODE_6";
            case 14: return "KEYCODE_7";
            case 15: return "KEYCODE_8";
            case 16: return "KEYCODE_9";
            case 17: return "KEYCODE_STAR";
            case 18: return "KEYCODE_POUND";
            // 19..22 are the four straight D-pad directions and 23 is its centre; the diagonal
            // directions sit far later at 268..271, so a range check for D-pad keys has to cover
            // both blocks.
            case 19: return "KEYCODE_DPAD_UP";
            case 20: return "KEYCODE_DPAD_DOWN";
            case 21: return "KEYCODE_DPAD_LEFT";
            case 22: return "KEYCODE_DPAD_RIGHT";
            case 23: return "KEYCODE_DPAD_CENTER";
            case 24: return "KEYCODE_VOLUME_UP";
            case 25: return "KEYCODE_VOLUME_DOWN";
            case 26: return "KEYCODE_POWER";
            case 27: return "KEYCODE_CAMERA";
            case 28: return "KEYCODE_CLEAR";
            // Letters run over 29..54, so code 29 + n is the n-th letter counting from zero: 33
            // gives KEYCODE_E and 54 gives KEYCODE_Z.
            case 29: return "KEYCODE_A";
            case 30: return "KEYCODE_B";
            case 31: return "KEYCODE_C";
            case 32: return "KEYCODE_D";
            case 33: return "KEYCODE_E";
            case 34: return "KEYCODE_F";
            case 35: return "KEYCODE_G";
            case 36: return "KEYCODE_H";
            case 37: return "KEYCODE_I";
            case 38: return "KEYCODE_J";
            case 39: return "KEYCODE_K";
            case 40: return "KEYCODE_L";
            case 41: return "KEYCODE_M";
            case 42: return "KEYCODE_N";
            case 43: return "KEYCODE_O";
            case 44: return "KEYCODE_P";
            case 45: return "KEYCODE_Q";
            case 46: return "KEYCODE_R";
            case 47: return "KEYCODE_S";
            case 48: return "KEYCODE_T";
            case 49: return "KEYCODE_U";
            case 50: return "KEYCODE_V";
            case 51: return "KEYCODE_W";
            case 52: return "KEYCODE_X";
            case 53: return "KEYCODE_Y";
            case 54: return "KEYCODE_Z";
            case 55: return "KEYCODE_COMMA";
            case 56: return "KEYCODE_PERIOD";
            // 57..60 here and 113..118 below are left/right modifier pairs; each side has its own
            // code and label, so Alt, Shift, Ctrl and Meta each appear under two names.
            case 57: return "KEYCODE_ALT_LEFT";
            case 58: return "KEYCODE_ALT_RIGHT";
            case 59: return "KEYCODE_SHIFT_LEFT";
            case 60: return "KEYCODE_SHIFT_RIGHT";
            case 61: return "KEYCODE_TAB";
            case 62: return "KEYCODE_SPACE";
            case 63: return "KEYCODE_SYM";
            case 64: return "KEYCODE_EXPLORER";
            case 65: return "KEYCODE_ENVELOPE";
            case 66: return "KEYCODE_ENTER";
            case 67: return "KEYCODE_DEL";
            case 68: return "KEYCODE_GRAVE";
            case 69: return "KEYCODE_MINUS";
            case 70: return "KEYCODE_EQUALS";
            case 71: return "KEYCODE_LEFT_BRACKET";
            case 72: return "KEYCODE_RIGHT_BRACKET";
            case 73: return "KEYCODE_BACKSLASH";
            case 74: return "KEYCODE_SEMICOLON";
            case 75: return "KEYCODE_APOSTROPHE";
            case 76: return "KEYCODE_SLASH";
            case 77: return "KEYCODE_AT";
            case 78: return "KEYCODE_NUM";
            case 79: return "KEYCODE_HEADSETHOOK";
            case 80: return "KEYCODE_FOCUS";
            case 81: return "KEYCODE_PLUS";
            case 82: return "KEYCODE_MENU";
            case 83: return "KEYCODE_NOTIFICATION";
            case 84: return "KEYCODE_SEARCH";
            // Media keys are split across 85..90, 126..130 and 272..275, with other keys between
            // the blocks.
            case 85: return "KEYCODE_MEDIA_PLAY_PAUSE";
            case 86: return "KEYCODE_MEDIA_STOP";
            case 87: return "KEYCODE_MEDIA_NEXT";
            case 88: return "KEYCODE_MEDIA_PREVIOUS";
            case 89: return "KEYCODE_MEDIA_REWIND";
            case 90: return "KEYCODE_MEDIA_FAST_FORWARD";
            // Two separate codes name a mute key: 91 here and 164 (KEYCODE_VOLUME_MUTE) further
            // down.
            case 91: return "KEYCODE_MUTE";
            case 92: return "KEYCODE_PAGE_UP";
            case 93: return "KEYCODE_PAGE_DOWN";
            case 94: return "KEYCODE_PICTSYMBOLS";
            case 95: return "KEYCODE_SWITCH_CHARSET";
            // 96..110 are gamepad buttons named by letter or role; the numbered generic buttons
            // form a separate block at 188..203.
            case 96: return "KEYCODE_BUTTON_A";
            case 97: return "KEYCODE_BUTTON_B";
            case 98: return "KEYCODE_BUTTON_C";
            case 99: return "KEYCODE_BUTTON_X";
            case 100: return "KEYCODE_BUTTON_Y";
            case 101: return "KEYCODE_BUTTON_Z";
            case 102: return "KEYCODE_BUTTON_L1";
            case 103: return "KEYCODE_BUTTON_R1";
            case 104: return "KEYCODE_BUTTON_L2";
            case 105: return "KEYCODE_BUTTON_R2";
            case 106: return "KEYCODE_BUTTON_THUMBL";
            case 107: return "KEYCODE_BUTTON_THUMBR";
            case 108: return "KEYCODE_BUTTON_START";
            case 109: return "KEYCODE_BUTTON_SELECT";
            case 110: return "KEYCODE_BUTTON_MODE";
            case 111: return "KEYCODE_ESCAPE";
            case 112: return "KEYCODE_FORWARD_DEL";
            case 113: return "KEYCODE_CTRL_LEFT";
            case 114: return "KEYCODE_CTRL_RIGHT";
            case 115: return "KEYCODE_CAPS_LOCK";
            case 116: return "KEYCODE_SCROLL_LOCK";
            case 117: return "KEYCODE_META_LEFT";
            case 118: return "KEYCODE_META_RIGHT";
            case 119: return "KEYCODE_FUNCTION";
            case 120: return "KEYCODE_SYSRQ";
            case 121: return "KEYCODE_BREAK";
            case 122: return "KEYCODE_MOVE_HOME";
            case 123: return "KEYCODE_MOVE_END";
            case 124: return "KEYCODE_INSERT";
            case 125: return "KEYCODE_FORWARD";
            case 126: return "KEYCODE_MEDIA_PLAY";
            case 127: return "KEYCODE_MEDIA_PAUSE";
            case 128: return "KEYCODE_MEDIA_CLOSE";
            case 129: return "KEYCODE_MEDIA_EJECT";
            case 130: return "KEYCODE_MEDIA_RECORD";
            // Function keys run over 131..142, so the code minus 130 is the key number: 135 gives
            // KEYCODE_F5.
            case 131: return "KEYCODE_F1";
            case 132: return "KEYCODE_F2";
            case 133: return "KEYCODE_F3";
            case 134: return "KEYCODE_F4";
            case 135: return "KEYCODE_F5";
            case 136: return "KEYCODE_F6";
            case 137: return "KEYCODE_F7";
            case 138: return "KEYCODE_F8";
            case 139: return "KEYCODE_F9";
            case 140: return "KEYCODE_F10";
            case 141: return "KEYCODE_F11";
            case 142: return "KEYCODE_F12";
            case 143: return "KEYCODE_NUM_LOCK";
            // Numpad digits run over 144..153, so the code minus 144 is the digit: 150 gives
            // KEYCODE_NUMPAD_6; the numpad operators and Enter follow at 154..163.
            case 144: return "KEYCODE_NUMPAD_0";
            case 145: return "KEYCODE_NUMPAD_1";
            case 146: return "KEYCODE_NUMPAD_2";
            case 147: return "KEYCODE_NUMPAD_3";
            case 148: return "KEYCODE_NUMPAD_4";
            case 149: return "KEYCODE_NUMPAD_5";
            case 150: return "KEYCODE_NUMPAD_6";
            case 151: return "KEYCODE_NUMPAD_7";
            case 152: return "KEYCODE_NUMPAD_8";
            case 153: return "KEYCODE_NUMPAD_9";
            case 154: return "KEYCODE_NUMPAD_DIVIDE";
            case 155: return "KEYCODE_NUMPAD_MULTIPLY";
            case 156: return "KEYCODE_NUMPAD_SUBTRACT";
            case 157: return "KEYCODE_NUMPAD_ADD";
            case 158: return "KEYCODE_NUMPAD_DOT";
            case 159: return "KEYCODE_NUMPAD_COMMA";
            case 160: return "KEYCODE_NUMPAD_ENTER";
            case 161: return "KEYCODE_NUMPAD_EQUALS";
            case 162: return "KEYCODE_NUMPAD_LEFT_PAREN";
            case 163: return "KEYCODE_NUMPAD_RIGHT_PAREN";
            case 164: return "KEYCODE_VOLUME_MUTE";
            case 165: return "KEYCODE_INFO";
            case 166: return "KEYCODE_CHANNEL_UP";
            case 167: return "KEYCODE_CHANNEL_DOWN";
            case 168: return "KEYCODE_ZOOM_IN";
            case 169: return "KEYCODE_ZOOM_OUT";
            case 170: return "KEYCODE_TV";
            case 171: return "KEYCODE_WINDOW";
            case 172: return "KEYCODE_GUIDE";
            case 173: return "KEYCODE_DVR";
            case 174: return "KEYCODE_BOOKMARK";
            case 175: return "KEYCODE_CAPTIONS";
            case 176: return "KEYCODE_SETTINGS";
            case 177: return "KEYCODE_TV_POWER";
            case 178: return "KEYCODE_TV_INPUT";
            case 179: return "KEYCODE_STB_POWER";
            case 180: return "KEYCODE_STB_INPUT";
            case 181: return "KEYCODE_AVR_POWER";
            case 182: return "KEYCODE_AVR_INPUT";
            case 183: return "KEYCODE_PROG_RED";
            case 184: return "KEYCODE_PROG_GREEN";
            case 185: return "KEYCODE_PROG_YELLOW";
            case 186: return "KEYCODE_PROG_BLUE";
            case 187: return "KEYCODE_APP_SWITCH";
            // Generic buttons run over 188..203, so the code minus 187 is the button number: 200
            // gives KEYCODE_BUTTON_13.
            case 188: return "KEYCODE_BUTTON_1";
            case 189: return "KEYCODE_BUTTON_2";
            case 190: return "KEYCODE_BUTTON_3";
            case 191: return "KEYCODE_BUTTON_4";
            case 192: return "KEYCODE_BUTTON_5";
            case 193: return "KEYCODE_BUTTON_6";
            case 194: return "KEYCODE_BUTTON_7";
            case 195: return "KEYCODE_BUTTON_8";
            case 196: return "KEYCODE_BUTTON_9";
            case 197: return "KEYCODE_BUTTON_10";
            case 198: return "KEYCODE_BUTTON_11";
            case 199: return "KEYCODE_BUTTON_12";
            case 200: return "KEYCODE_BUTTON_13";
            case 201: return "KEYCODE_BUTTON_14";
            case 202: return "KEYCODE_BUTTON_15";
            case 203: return "KEYCODE_BUTTON_16";
            case 204: return "KEYCODE_LANGUAGE_SWITCH";
            case 205: return "KEYCODE_MANNER_MODE";
            case 206: return "KEYCODE_3D_MODE";
            case 207: return "KEYCODE_CONTACTS";
            case 208: return "KEYCODE_CALENDAR";
            case 209: return "KEYCODE_MUSIC";
            case 210: return "KEYCODE_CALCULATOR";
            case 211: return "KEYCODE_ZENKAKU_HANKAKU";
            case 212: return "KEYCODE_EISU";
            case 213: return "KEYCODE_MUHENKAN";
            case 214: return "KEYCODE_HENKAN";
            case 215: return "KEYCODE_KATAKANA_HIRAGANA";
            case 216: return "KEYCODE_YEN";
            case 217: return "KEYCODE_RO";
            case 218: return "KEYCODE_KANA";
            case 219: return "KEYCODE_ASSIST";
            case 220: return "KEYCODE_BRIGHTNESS_DOWN";
            case 221: return "KEYCODE_BRIGHTNESS_UP";
            case 222: return "KEYCODE_MEDIA_AUDIO_TRACK";
            case 223: return "KEYCODE_SLEEP";
            case 224: return "KEYCODE_WAKEUP";
            case 225: return "KEYCODE_PAIRING";
            case 226: return "KEYCODE_MEDIA_TOP_MENU";
            // 227 and 228 are keys labelled 11 and 12; they are not a continuation of the 7..16
            // digit block, which ends at 9.
            case 227: return "KEYCODE_11";
            case 228: return "KEYCODE_12";
            case 229: return "KEYCODE_LAST_CHANNEL";
            case 230: return "KEYCODE_TV_DATA_SERVICE";
            case 231: return "KEYCODE_VOICE_ASSIST";
            case 232: return "KEYCODE_TV_RADIO_SERVICE";
            case 233: return "KEYCODE_TV_TELETEXT";
            case 234: return "KEYCODE_TV_NUMBER_ENTRY";
            case 235: return "KEYCODE_TV_TERRESTRIAL_ANALOG";
            case 236: return "KEYCODE_TV_TERRESTRIAL_DIGITAL";
            case 237: return "KEYCODE_TV_SATELLITE";
            case 238: return "KEYCODE_TV_SATELLITE_BS";
            case 239: return "KEYCODE_TV_SATELLITE_CS";
            case 240: return "KEYCODE_TV_SATELLITE_SERVICE";
            case 241: return "KEYCODE_TV_NETWORK";
            case 242: return "KEYCODE_TV_ANTENNA_CABLE";
            // HDMI inputs run over 243..246, so the code minus 242 is the port number: 245 gives
            // KEYCODE_TV_INPUT_HDMI_3.
            case 243: return "KEYCODE_TV_INPUT_HDMI_1";
            case 244: return "KEYCODE_TV_INPUT_HDMI_2";
            case 245: return "KEYCODE_TV_INPUT_HDMI_3";
            case 246: return "KEYCODE_TV_INPUT_HDMI_4";
            case 247: return "KEYCODE_TV_INPUT_COMPOSITE_1";
            case 248: return "KEYCODE_TV_INPUT_COMPOSITE_2";
            case 249: return "KEYCODE_TV_INPUT_COMPONENT_1";
            case 250: return "KEYCODE_TV_INPUT_COMPONENT_2";
            case 251: return "KEYCODE_TV_INPUT_VGA_1";
            case 252: return "KEYCODE_TV_AUDIO_DESCRIPTION";
            case 253: return "KEYCODE_TV_AUDIO_DESCRIPTION_MIX_UP";
            case 254: return "KEYCODE_TV_AUDIO_DESCRIPTION_MIX_DOWN";
            case 255: return "KEYCODE_TV_ZOOM_MODE";
            case 256: return "KEYCODE_TV_CONTENTS_MENU";
            case 257: return "KEYCODE_TV_MEDIA_CONTEXT_MENU";
            case 258: return "KEYCODE_TV_TIMER_PROGRAMMING";
            case 259: return "KEYCODE_HELP";
            case 260: return "KEYCODE_NAVIGATE_PREVIOUS";
            case 261: return "KEYCODE_NAVIGATE_NEXT";
            case 262: return "KEYCODE_NAVIGATE_IN";
            case 263: return "KEYCODE_NAVIGATE_OUT";
            case 264: return "KEYCODE_STEM_PRIMARY";
            case 265: return "KEYCODE_STEM_1";
            case 266: return "KEYCODE_STEM_2";
            case 267: return "KEYCODE_STEM_3";
            // Diagonal D-pad directions, kept apart from the straight ones at 19..22.
            case 268: return "KEYCODE_DPAD_UP_LEFT";
            case 269: return "KEYCODE_DPAD_DOWN_LEFT";
            case 270: return "KEYCODE_DPAD_UP_RIGHT";
            case 271: return "KEYCODE_DPAD_DOWN_RIGHT";
            case 272: return "KEYCODE_MEDIA_SKIP_FORWARD";
            case 273: return "KEYCODE_MEDIA_SKIP_BACKWARD";
            case 274: return "KEYCODE_MEDIA_STEP_FORWARD";
            case 275: return "KEYCODE_MEDIA_STEP_BACKWARD";
            case 276: return "KEYCODE_SOFT_SLEEP";
            case 277: return "KEYCODE_CUT";
            case 278: return "KEYCODE_COPY";
            case 279: return "KEYCODE_PASTE";
            case 280: return "KEYCODE_SYSTEM_NAVIGATION_UP";
            case 281: return "KEYCODE_SYSTEM_NAVIGATION_DOWN";
            case 282: return "KEYCODE_SYSTEM_NAVIGATION_LEFT";
            case 283: return "KEYCODE_SYSTEM_NAVIGATION_RIGHT";
            case 284: return "KEYCODE_ALL_APPS";
            case 285: return "KEYCODE_REFRESH";
            case 286: return "KEYCODE_THUMBS_UP";
            case 287: return "KEYCODE_THUMBS_DOWN";
            case 288: return "KEYCODE_PROFILE_SWITCH";
            // Any code without a case, including negative ones, comes back as its decimal text.
            default: return String.valueOf(keyCode);
        }
    }

    /**
     * Zero is passed straight to getKeySource, which labels it SOURCE_UNKNOWN because that
     * constant is zero; every other value goes through the mask table below. The table order sets
     * the output order, so labels appear in that order and not by bit position.
     */
    public static String GetKeySources(int sources)
    {
        //Is none
        if (sources == 0)
            return getKeySource(sources);
        //Get sources map
        int[] keySources = new int[]{InputDevice.SOURCE_ANY,
                InputDevice.SOURCE_CLASS_BUTTON,
                InputDevice.SOURCE_CLASS_JOYSTICK,
                InputDevice.SOURCE_CLASS_MASK,
                InputDevice.SOURCE_CLASS_POINTER,
                InputDevice.SOURCE_CLASS_POSITION,
                InputDevice.SOURCE_CLASS_TRACKBALL,
                InputDevice.SOURCE_BLUETOOTH_STYLUS,
                InputDevice.SOURCE_DPAD,
                InputDevice.SOURCE_GAMEPAD,
                InputDevice.SOURCE_HDMI,
                InputDevice.SOURCE_JOYSTICK,
                InputDevice.SOURCE_KEYBOARD,
                InputDevice.SOURCE_MOUSE,
                InputDevice.SOURCE_MOUSE_RELATIVE,
                InputDevice.SOURCE_ROTARY_ENCODER,
                InputDevice.SOURCE_SENSOR,
                InputDevice.SOURCE_STYLUS,
                InputDevice.SOURCE_TOUCHPAD,
                InputDevice.SOURCE_TOUCHSCREEN,
                InputDevice.SOURCE_TOUCH_NAVIGATION,
                InputDevice.SOURCE_TRACKBALL};
        //Try get sources
        List<String> sourcesList = new ArrayList<>();
        // Walks every mask once; a value can match several of them, since a device source combines
        // a class bit with device bits.
        for (int i=0;i < keySources.length;i++) {
            // A mask counts only if all of its bits are set in sources, not just some. Example:
            // SOURCE_KEYBOARD is 0x101. 0x101 & SOURCE_CLASS_BUTTON (0x1) is 0x1, a match. 0x101 &
            // SOURCE_DPAD (0x201) is 0x001, and 0x101 & SOURCE_ANY (0xffffff00) is 0x100, so
            // neither of those matches. The result is "SOURCE_CLASS_BUTTON, SOURCE_KEYBOARD".
            if ((sources & keySources[i]) == keySources[i])
                sourcesList.add(getKeySource(keySources[i]));
        }
        // When no mask is fully covered, the whole value is labelled on its own; a value such as
        // 0x100 matches no case there either and comes back as the decimal text "256".
        if (sourcesList.isEmpty()) sourcesList.add(getKeySource(sources));
        // Joins with a comma and a space; a single match gives just that label with no separator.
        return String.join(", ", sourcesList);
    }

    /**
     * Maps one exact value to its name; a combined value that is not itself a listed constant
     * falls to the default. SOURCE_UNKNOWN appears here though it is not in the mask table,
     * because GetKeySources reaches it only through its zero case.
     */
    private static String getKeySource(int source)
    {
        // The InputDevice constants used as labels are distinct from each other, so each name
        // belongs to one value.
        switch (source)
        {
            case InputDevice.SOURCE_ANY:  return "SOURCE_ANY";
            case InputDevice.SOURCE_CLASS_BUTTON: return "SOURCE_CLASS_BUTTON";
            case InputDevice.SOURCE_CLASS_JOYSTICK: return "SOURCE_CLASS_JOYSTICK";
            case InputDevice.SOURCE_CLASS_MASK: return "SOURCE_CLASS_MASK";
            case InputDevice.SOURCE_CLASS_POINTER: return "SOURCE_CLASS_POINTER";
            case InputDevice.SOURCE_CLASS_POSITION: return "SOURCE_CLASS_POSITION";
            case InputDevice.SOURCE_CLASS_TRACKBALL: return "SOURCE_CLASS_TRACKBALL";
            case InputDevice.SOURCE_BLUETOOTH_STYLUS: return "SOURCE_BLUETOOTH_STYLUS";
            case InputDevice.SOURCE_DPAD: return "SOURCE_DPAD";
            case InputDevice.SOURCE_GAMEPAD: return "SOURCE_GAMEPAD";
            case InputDevice.SOURCE_HDMI: return "SOURCE_HDMI";
            case InputDevice.SOURCE_JOYSTICK: return "SOURCE_JOYSTICK";
            case InputDevice.SOURCE_KEYBOARD: return "SOURCE_KEYBOARD";
            case InputDevice.SOURCE_MOUSE: return "SOURCE_MOUSE";
            case InputDevice.SOURCE_MOUSE_RELATIVE: return "SOURCE_MOUSE_RELATIVE";
            case InputDevice.SOURCE_ROTARY_ENCODER: return "SOURCE_ROTARY_ENCODER";
            case InputDevice.SOURCE_SENSOR: return "SOURCE_SENSOR";
            case InputDevice.SOURCE_STYLUS: return "SOURCE_STYLUS";
            case InputDevice.SOURCE_TOUCHPAD: return "SOURCE_TOUCHPAD";
            case InputDevice.SOURCE_TOUCHSCREEN: return "SOURCE_TOUCHSCREEN";
            case InputDevice.SOURCE_TOUCH_NAVIGATION: return "SOURCE_TOUCH_NAVIGATION";
            case InputDevice.SOURCE_TRACKBALL: return "SOURCE_TRACKBALL";
            case InputDevice.SOURCE_UNKNOWN: return "SOURCE_UNKNOWN";
            // Unlisted or combined values come back as their decimal number, such as "256" for
            // 0x100.
            default: return String.valueOf(source);
        }
    }
}
