/*
 * Builds JSON arrays of air-conditioner property commands through DeviceApi.createProperty,
 * appending each property's toJson output in call order. buildModeCommands and
 * buildTemperatureCommands follow the same pattern. A control type of 0x80 yields a single 0x80
 * property. Any other type writes fixed preset properties, then the mode code, then a temperature,
 * but only for mode codes "42" and "43". The temperature is either packed into an 0xFA frame by
 * FrameBuilder or sent as a decimal 0xB3 value. buildParamCommands packs two parameters into an
 * 0xFA frame followed by an 0xA0 payload, and selectFrameCode picks the frame code from the device
 * type.
 */
package jp.co.welrirel.hms.smartlink.aircon.frame;

import org.json.JSONArray;
import org.json.JSONException;

import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.api.DeviceApi;
import jp.co.welrirel.hms.smartlink.api.FrameBuilder;

public class AirconCommandBuilder {
    
    /**
     * The first constructor fills modeCode, temperature and option for buildModeCommands and
     * leaves the three strings null. The second fills payload, param1 and param2 for
     * buildParamCommands and leaves the numbers at zero, so the constructor must match the builder
     * the object is passed to.
     */
    public static class CommandParams {
        public int modeCode;
        public float temperature;
        public int option;
        public String param1;
        public String param2;
        public String payload;
        
        public CommandParams(int modeCode, float temperature, int option) {
            this.modeCode = modeCode;
            this.temperature = temperature;
            this.option = option;
        }
        
        public CommandParams(String payload, String param1, String param2) {
            this.payload = payload;
            this.param1 = param1;
            this.param2 = param2;
        }
    }
    
    /**
     * Returns a new array on each call. controlType 0x80 produces one property carrying the
     * resolved mode code, and every other type goes through the preset, mode and optional
     * temperature steps. JSONException comes from the toJson conversions.
     */
    public static JSONArray buildModeCommands(DeviceApi deviceApi, int controlType, 
            CommandParams params, boolean hasTemperatureControl, boolean hasIntermediateTemp, int devtype) 
            throws JSONException {
        
        JSONArray commands = new JSONArray();
        String modeCommand = DeviceController.getCommandCode(params.modeCode);
        // Compared with -1 below: -1 skips the half-degree entry, a positive value writes "01",
        // and zero writes "00".
        int intermediateTemp = DeviceController.resolveLevel(hasIntermediateTemp, params.option);
        
        if (controlType == 0x80) {
            DeviceApi.EchonetProperty prop = deviceApi.createProperty(
                String.format("%2x", 0x80),
                modeCommand,
                0);
            
            commands.put(prop.toJson());
        } else {
            // Created before the branch that needs it, with the code from selectFrameCode, e.g.
            // devtype 0x14 gives 0x50 and 0x12 gives 0x80. Entries are added only in the 0xFA
            // temperature path.
            FrameBuilder frameBuilder82 = new FrameBuilder(
                FrameBuilder.bitMap,
                17,
                selectFrameCode(devtype));
            
            // 0x80 に 30
            DeviceApi.EchonetProperty prop = deviceApi.createProperty(
                String.format("%2x", 0x80),
                "30",
                0);
            commands.put(prop.toJson());
            
            // 0xCF に 41
            prop = deviceApi.createProperty(
                String.format("%2x", 0xCF),
                "41",
                0);
            commands.put(prop.toJson());
            
            // 空調モード制御
            prop = deviceApi.createProperty(
                String.format("%2x", controlType),
                modeCommand,
                0);
            commands.put(prop.toJson());
            
            // 冷房・暖房の時 温度設定
            if (modeCommand.compareTo("42") == 0 || modeCommand.compareTo("43") == 0) {
                // With hasTemperatureControl, the doubled value goes into entry 27 as a two-digit
                // hex byte, so 25.5 becomes 51 and "33". Without it, the 0xB3 value is the
                // truncated whole degree in decimal, so 25.5 sends "25".
                if (hasTemperatureControl) {
                    // 0xFA で温度設定
                    frameBuilder82.addEntry(27, String.format("%02x", (int)((params.temperature * 2))));
                    
                    // 0.5度刻み
                    if (intermediateTemp != -1) {
                        String frame82Option = (intermediateTemp > 0) ? "01" : "00";
                        frameBuilder82.addEntry(42, frame82Option);
                    }
                    
                    // build() runs only after every entry has been added, so the half-degree entry
                    // above is part of the 0xFA value.
                    prop = deviceApi.createProperty(
                        String.format("%2x", 0xFA),
                        frameBuilder82.build(),
                        2);
                } else {
                    // 0xB3 で温度設定
                    prop = deviceApi.createProperty(
                        String.format("%2x", 0xB3),
                        String.valueOf(((int) params.temperature)),
                        1);
                }
                commands.put(prop.toJson());
            }
        }
        
        return commands;
    }
    
    /**
     * Same flow as buildModeCommands, but takes the mode value directly and writes 0xA0 and 0xA1
     * as well as 0xCF before the mode property. useFrame82 chooses the 0xFA frame path. devtype
     * here only controls the half-degree entry: -1 leaves it out, a positive value writes "01",
     * and zero writes "00".
     */
    public static JSONArray buildTemperatureCommands(DeviceApi deviceApi, int controlType,
            String modeValue, float temperature, boolean useFrame82, int devtype) throws JSONException {
        
        JSONArray commands = new JSONArray();
        
        if(controlType == 0x80) {
            DeviceApi.EchonetProperty prop = deviceApi.createProperty(
                String.format("%2x", 0x80),
                modeValue,
                0);
            
            commands.put(prop.toJson());
        } else {
        // 0x80 に 30
        DeviceApi.EchonetProperty prop = deviceApi.createProperty(
            String.format("%2x", 0x80),
            "30",
            0);
        commands.put(prop.toJson());
        
        
        // 0xA0 に 41
        prop = deviceApi.createProperty(
            String.format("%2x", 0xA0),
            "41",
            0);
        commands.put(prop.toJson());
        
        // 0xA1 に 41
        prop = deviceApi.createProperty(
            String.format("%2x", 0xA1),
            "41",
            0);
        commands.put(prop.toJson());
        
        // 0xCF に 41
        prop = deviceApi.createProperty(
            String.format("%2x", 0xCF),
            "41",
            0);
        commands.put(prop.toJson());
        
        // 空調モード制御
        prop = deviceApi.createProperty(
            String.format("%2x", controlType),
            modeValue,
            0);
        commands.put(prop.toJson());
        
        // 冷房・暖房の時 温度設定
        if (modeValue.compareTo("42") == 0 || modeValue.compareTo("43") == 0) {
            if (useFrame82) {
                // This frame always uses code 0x80, without consulting selectFrameCode.
                FrameBuilder frameBuilder82 = new FrameBuilder(
                    FrameBuilder.bitMap,
                    17,
                    0x80);
                
                frameBuilder82.addEntry(27, String.format("%02x", (int)((temperature * 2))));
                
                // 0.5度刻み
                if (devtype != -1) {
                    String frame82Option = (devtype > 0) ? "01" : "00";
                    frameBuilder82.addEntry(42, frame82Option);
                }
                
                prop = deviceApi.createProperty(
                    String.format("%2x", 0xFA),
                    frameBuilder82.build(),
                    2);
            } else {
                prop = deviceApi.createProperty(
                    String.format("%2x", 0xB3),
                    String.valueOf(((int) temperature)),
                    1);
            }
            commands.put(prop.toJson());
        }
        }
        
        return commands;
    }
    
    public static JSONArray buildEmptyCommand(DeviceApi deviceApi, int intParam) throws JSONException {
        JSONArray commands = new JSONArray();
        DeviceApi.EchonetProperty prop = deviceApi.createProperty(
            String.format("%2x", 0xF9),
            "800000008000000000000000000000000000000000000000000000000000000000000000000000000000000000000000",
            2);
        commands.put(prop.toJson());
        
        return commands;
    }
    
    /**
     * Writes an 0xFA frame with param1 at entry 49 and param2 at entry 50, then the payload as an
     * 0xA0 property, in that order.
     */
    public static JSONArray buildParamCommands(DeviceApi deviceApi, CommandParams models, int devtype) 
            throws JSONException {
        
        JSONArray commands = new JSONArray();
        FrameBuilder frameBuilder82 = new FrameBuilder(
            FrameBuilder.bitMap,
            17,
            selectFrameCode(devtype));
        
        frameBuilder82.addEntry(49, models.param1);
        frameBuilder82.addEntry(50, models.param2);
        
        DeviceApi.EchonetProperty prop = deviceApi.createProperty(
            String.format("%2x", 0xFA),
            frameBuilder82.build(),
            2);
        commands.put(prop.toJson());
        
        prop = deviceApi.createProperty(
            String.format("%2x", 0xA0),
            models.payload,
            0);
        commands.put(prop.toJson());
        
        return commands;
    }
    
    // フレームコードの選択
    public static int selectFrameCode(int devtype) {
        // The threshold is inclusive: devtype 0x13 and above gives 0x50, and anything lower,
        // including negatives, gives 0x80.
        if (devtype >= 0x13) {
            return 0x50;
        } else {
            return 0x80;
        }
    }
}
