/*
 * Routes parameter listing, reading, writing and option queries for a camera. It sends raw
 * commands for one device (family "otus", code "0015") and otherwise falls back to the
 * SdkInitializer's named-setting calls. Each public method builds a HashMap with an "errorCode"
 * entry and, on success, a "param" entry plus "type" or "permission"; a null intermediate result
 * means the case is not handled here and triggers the fallback. Raw replies carry a status byte at
 * index 0, translated by toErrorCode, followed by payload bytes decoded with readUnsignedLe, while
 * writes encode numbers with toBytes in the same little-endian layout.
 */
package com.zenlavik.fnmulticam.camera.remote;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.camera.DeviceInfo;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import lib.fncam.client.SdkInitializer;

public class ParamMapper {
    /**
     * Keeps only the low 8 bits, so 300 becomes 44.
     */
    private static byte toByte(int value) {
        return (byte)value;
    }

    /**
     * Masking with 255 turns a signed byte into 0..255, so (byte)-1 becomes 255.
     */
    private static int toUnsigned(byte value) {
        return value & 255;
    }

    // Reads an unsigned little-endian integer of the given length
    private static int readUnsignedLe(byte[] data, int offset, int length) {
        int value = 0;

        for(int index = 0; index < length; ++index) {
            // Byte i is weighted by 256^i, so bytes {0x34, 0x12} give 0x34 + 0x12*256 = 4660; each
            // step is computed as a double and cast back to int.
            value = (int)(value + toUnsigned(data[offset + index]) * Math.pow(256.0D, (double)index));
        }

        return value;
    }

    /**
     * Returns the extra parameter names the device supports. For the matching device it queries a
     * level byte and adds names by threshold; any other device gets errorCode 0 and an empty list,
     * so a successful result always has the "param" key.
     */
    public static HashMap<String, Object> listParams(DeviceInfo device, SdkInitializer client) {
        HashMap<String, Object> result = new HashMap<>();
        ArrayList<String> params = new ArrayList<>();
        if(Objects.equals(device.family, "otus") && Objects.equals(device.code, "0015")) {
            HashMap response = client.sendRawCommand(new byte[0]);
            // A failed raw command is returned unchanged, so its own errorCode reaches the caller.
            if(!response.get("errorCode").equals(0)) {
                return response;
            }

            byte[] data = (byte[])response.get("param");
            int errorCode;
            // A reply without payload counts as error -2; otherwise the status byte at index 0
            // decides.
            if(data != null) {
                errorCode = toErrorCode(data[0]);
            } else {
                errorCode = -2;
            }

            if(errorCode != 0) {
                result.put("errorCode", Integer.valueOf(errorCode));
                return result;
            }

            // The second reply byte is a level and the thresholds are cumulative: a level of 12
            // adds the four sensor names, file_cover and format_free_enable, but not the two
            // default names.
            int max = readUnsignedLe(data, 1, 1);
            if(max >= 9) {
                params.add("sensor_sensitivity");
                params.add("gsensor_x");
                params.add("gsensor_y");
                params.add("gsensor_z");
            }

            if(max >= 11) {
                params.add("file_cover");
            }

            if(max >= 12) {
                params.add("format_free_enable");
            }

            if(max >= 13) {
                params.add("video_fps_default");
                params.add("back_video_resolution_default");
            }
        }

        result.put("errorCode", Integer.valueOf(0));
        result.put("param", params);
        return result;
    }

    /**
     * Reads one setting. For the matching device, each known type sends a raw query and decodes
     * the reply into "errorCode", "type" and a string "param"; unknown types and other devices
     * return client.getSetting's result.
     */
    public static HashMap<String, Object> getParam(DeviceInfo device, SdkInitializer client, SettingItem setting) {
        HashMap result;
        if(Objects.equals(device.family, "otus") && Objects.equals(device.code, "0015")) {
            if(setting.type.equals("sensor_sensitivity")) {
                result = client.sendRawCommand(new byte[0]);
            } else if(setting.type.equals("gsensor_x")) {
                result = client.sendRawCommand(new byte[0]);
            } else if(setting.type.equals("gsensor_y")) {
                result = client.sendRawCommand(new byte[0]);
            } else if(setting.type.equals("gsensor_z")) {
                result = client.sendRawCommand(new byte[0]);
            } else if(setting.type.equals("file_cover")) {
                result = client.sendRawCommand(new byte[0]);
            } else if(setting.type.equals("format_free_enable")) {
                result = client.sendRawCommand(new byte[0]);
            } else if(!setting.type.equals("video_fps_default") && !setting.type.equals("back_video_resolution_default")) {
                result = null;
            } else {
                result = client.sendRawCommand(new byte[0]);
            }

            // Only a successful raw reply is decoded; a failed one is returned exactly as the SDK
            // produced it.
            if(result != null && result.get("errorCode").equals(0)) {
                byte[] data = (byte[])result.get("param");
                result = new HashMap();
                int errorCode;
                if(data != null) {
                    errorCode = toErrorCode(data[0]);
                } else {
                    errorCode = -2;
                }

                String value;
                if(errorCode == 0) {
                    if(setting.type.equals("sensor_sensitivity")) {
                        // Byte 1 of 0 maps to "off" and 1 to the other state; any other byte
                        // leaves value null, so only the status-derived errorCode is returned.
                        if(data[1] == 0) {
                            value = "off";
                        } else if(data[1] != 1) {
                            value = null;
                        } else {
                            value = "";
                        }
                    } else if(setting.type.equals("gsensor_x") || setting.type.equals("gsensor_y") || setting.type.equals("gsensor_z")) {
                        // The two bytes after the status form a little-endian count of
                        // thousandths: bytes {0xDC, 0x05} give 1500, which becomes the float 1.5.
                        int raw = readUnsignedLe(data, 1, 2);
                        value = String.format(Locale.ENGLISH, "", Float.valueOf((float)raw / 1000.0F));
                    } else if(setting.type.equals("file_cover")) {
                        // Byte 1 selects one of the three cover modes by index 0, 1 or 2; any
                        // other index gives null.
                        if(data[1] == 0) {
                            value = "cover_all";
                        } else if(data[1] == 1) {
                            value = "cover_recording";
                        } else if(data[1] == 2) {
                            value = "off";
                        } else {
                            value = null;
                        }
                    } else if(!setting.type.equals("format_free_enable")) {
                        if(setting.type.equals("video_fps_default")) {
                            // Uses byte 1 directly as its decimal string.
                            value = String.valueOf(data[1]);
                        } else if(setting.type.equals("back_video_resolution_default")) {
                            // This type reads byte 2, not byte 1; values other than 0 and 1 give
                            // null.
                            if(data[2] == 0) {
                                value = "";
                            } else if(data[2] == 1) {
                                value = "";
                            } else {
                                value = null;
                            }
                        } else {
                            value = null;
                        }
                    } else if((data[1] & 4) == 0) {
                        value = "off";
                    } else {
                        value = "";
                    }
                } else {
                    value = null;
                }

                // When value is null, only errorCode is put, with no "type" or "param" key.
                if(value != null) {
                    result.put("errorCode", Integer.valueOf(0));
                    result.put("type", setting.type);
                    result.put("param", value);
                } else {
                    result.put("errorCode", Integer.valueOf(errorCode));
                }
            }
        } else {
            result = null;
        }

        // Null marks an unhandled case, which goes to the SDK's named getter.
        return result == null ? client.getSetting(setting.type) : result;
    }

    /**
     * Writes one setting. For the matching device, sensor_sensitivity, the three gsensor axes and
     * file_cover build a raw command here. All other types leave result null and go through
     * client.setSetting, and "format" gets a special timeout depending on the AppConfig flags.
     */
    public static HashMap<String, Object> setParam(DeviceInfo device, SdkInitializer client, SettingItem setting, String value) {
        HashMap result = null;
        if(Objects.equals(device.family, "otus") && Objects.equals(device.code, "0015")) {
            byte[] payload;
            if(setting.type.equals("sensor_sensitivity")) {
                // A fresh map marks the type as handled here; payload stays null for any value
                // outside the allowed set.
                result = new HashMap();
                payload = null;
                if(Objects.equals(value, "off")) {
                    payload = new byte[0];
                } else if(Objects.equals(value, "")) {
                    payload = new byte[0];
                }
            } else if(setting.type.equals("gsensor_x")) {
                result = new HashMap();
                payload = new byte[0];

                try {
                    // The value is parsed as a float, multiplied by 1000 and written as two
                    // little-endian bytes at payload index 4, so "1.5" gives 1500, which is bytes
                    // {0xDC, 0x05}; a parse failure leaves payload null.
                    System.arraycopy(toBytes((int)(Float.parseFloat(value.replaceAll("", "")) * 1000.0F), 2), 0, payload, 4, 2);
                } catch (NumberFormatException e) {
                    payload = null;
                }
            } else if(setting.type.equals("gsensor_y")) {
                result = new HashMap();
                payload = new byte[0];

                try {
                    System.arraycopy(toBytes((int)(Float.parseFloat(value.replaceAll("", "")) * 1000.0F), 2), 0, payload, 4, 2);
                } catch (NumberFormatException e) {
                    payload = null;
                }
            } else if(setting.type.equals("gsensor_z")) {
                result = new HashMap();
                payload = new byte[0];

                try {
                    System.arraycopy(toBytes((int)(Float.parseFloat(value.replaceAll("", "")) * 1000.0F), 2), 0, payload, 4, 2);
                } catch (NumberFormatException e) {
                    payload = null;
                }
            } else if(setting.type.equals("file_cover")) {
                result = new HashMap();
                payload = null;
                if(Objects.equals(value, "cover_all")) {
                    payload = new byte[0];
                } else if(Objects.equals(value, "cover_recording")) {
                    payload = new byte[0];
                } else if(Objects.equals(value, "off")) {
                    payload = new byte[0];
                }
            } else if(setting.type.equals("format_free_enable")) {
                // result stays null, so this write falls through to client.setSetting.
                payload = null;
            } else {
                payload = null;
            }

            // Handled types with no payload report -2 without contacting the device; a failed raw
            // command is returned unchanged.
            if(result != null) {
                if(payload != null) {
                    result = client.sendRawCommand(payload);
                    if(result != null && result.get("errorCode").equals(0)) {
                        byte[] data = (byte[])result.get("param");
                        result = new HashMap();
                        int errorCode = -2;
                        if(data != null) {
                            errorCode = toErrorCode(data[0]);
                        }

                        // A successful write returns errorCode and type but no "param".
                        if(errorCode == 0) {
                            result.put("errorCode", Integer.valueOf(0));
                            result.put("type", setting.type);
                        } else {
                            result.put("errorCode", Integer.valueOf(errorCode));
                        }
                    }
                } else {
                    result.put("errorCode", Integer.valueOf(-2));
                }
            }
        }

        // For unhandled cases, "format" uses setSettingWithTimeout with Integer.MAX_VALUE when
        // AppConfig.formatUnlimited is set, otherwise 120000 when formatTimeoutEnabled is set;
        // every other case calls plain setSetting. formatUnlimited is checked first, so it wins
        // when both flags are true.
        return result == null?(!AppConfig.formatUnlimited || !setting.type.equals("format")?(!AppConfig.formatTimeoutEnabled || !setting.type.equals("format")?client.setSetting(setting.type, value):client.setSettingWithTimeout(setting.type, value, 120000)):client.setSettingWithTimeout(setting.type, value, 2147483647)):(HashMap<String, Object>)result;
    }

    // Writes the value as little-endian bytes into an array of the given length
    private static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];

        // Emits the low byte and divides by 256 until the value or the length runs out. 1500 with
        // length 2 gives {0xDC, 0x05}; bits beyond the length are dropped, and unused trailing
        // bytes stay 0.
        for(int index = 0; index < length && value != 0; value /= 256) {
            bytes[index] = toByte(value % 256);
            ++index;
        }

        return bytes;
    }

    /**
     * Maps the device status byte onto the app's error codes. Both 0 and 12 mean success, several
     * bytes share one code, and any byte not listed, such as 200, becomes -1.
     */
    private static int toErrorCode(byte status) {
        int code = toUnsigned(status);
        switch(code) {
        case 0:
            code = 0;
            break;
        case 1:
            code = -5;
            break;
        case 2:
            code = -2;
            break;
        case 3:
            code = -4;
            break;
        case 4:
            code = -30;
            break;
        case 5:
        case 6:
            code = -12;
            break;
        case 7:
        case 11:
            code = -14;
            break;
        case 8:
            code = -27;
            break;
        case 9:
            code = -15;
            break;
        case 10:
            code = -9;
            break;
        case 12:
            code = 0;
            break;
        case 13:
            code = -32;
            break;
        case 14:
        case 16:
            code = -13;
            break;
        case 15:
            code = -33;
            break;
        default:
            code = -1;
        }

        return code;
    }

    /**
     * Lists the allowed values as a ';'-separated string with a trailing ';', plus a "permission"
     * of "settable" or "readonly". Unknown types and other devices fall back to
     * client.getSettingOptions.
     */
    public static HashMap<String, Object> getParamOptions(DeviceInfo device, SdkInitializer client, SettingItem setting) {
        HashMap result = null;
        if(Objects.equals(device.family, "otus") && Objects.equals(device.code, "0015")) {
            String permission = "settable";
            StringBuilder options;
            if(setting.type.equals("sensor_sensitivity")) {
                options = new StringBuilder("off;on;");
            } else if(!setting.type.equals("gsensor_x") && !setting.type.equals("gsensor_y") && !setting.type.equals("gsensor_z")) {
                if(setting.type.equals("file_cover")) {
                    options = new StringBuilder("cover_all;cover_recording;off;");
                } else if(setting.type.equals("format_free_enable")) {
                    options = new StringBuilder("off;on;");
                    // format_free_enable, video_fps_default and back_video_resolution_default are
                    // reported read-only, and setParam builds no command for them either.
                    permission = "readonly";
                } else if(setting.type.equals("video_fps_default")) {
                    options = new StringBuilder("");
                    permission = "readonly";
                } else if(setting.type.equals("back_video_resolution_default")) {
                    options = new StringBuilder("0;1;");
                    permission = "readonly";
                } else {
                    options = null;
                }
            } else {
                options = new StringBuilder();

                // Builds 46 axis entries from 5.0 down to 0.5 in steps of 0.1: step 0 gives 5.0
                // and step 45 gives 5.0 - 4.5 = 0.5.
                for(int step = 0; step <= 45; ++step) {
                    options.append(String.format(Locale.ENGLISH, "", Float.valueOf(5.0F - (float)step / 10.0F)));
                    options.append(";");
                }
            }

            if(options != null) {
                result = new HashMap();
                result.put("errorCode", Integer.valueOf(0));
                result.put("param", options.toString());
                result.put("permission", permission);
            }
        }

        return result == null ? client.getSettingOptions(setting.type) : result;
    }
}
