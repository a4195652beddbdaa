/*
 * Holds the state of one connected measuring device and two valve set-ups. decodeBuffer unpacks a
 * received byte frame into pressure, temperature, battery, name, verification code and calibration
 * dates. calculateFlow or calculateFlow2 then combine that pressure with the medium, temperature
 * and concentration through a valve's Kv to get a flow. Most other methods read or set fields of
 * the Pressure, Temperature, Flow, Valve, Medium and Concentration objects built in the
 * constructor. Both valves write the same flow object, so percentage and preset readings reflect
 * whichever calculateFlow ran last. The two timeOut methods are fixed lookup tables.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class Radio4000
{
    /**
     * Bit tested in status byte 0; when set, decodeBuffer leaves the previous temperature value in
     * place.
     */
    public static final byte TEMP_DICONNECTED = (byte) 0x20; // temperature is undefined = teplota nezaznamenana

    private Context context;
    public int deviceStatus = 0; // [0] device status
    public int deviceVC = 0; // [44] [45] verification code = validacni kod
    public int deviceBattery = 0; // [9] device [%]
    public int converterBattery = 0; // [127] converter [%]
    public int deviceSoftVer = 0; // [10] software version
    public int deviceRecordsMem = 0; // [11] records in the memory = zaznamenane zaznamy v pameti
    public String deviceName = "NO DEVICE"; // [12, +32] name of device
    /**
     * Placeholder until a frame with a valid date is decoded; decodeBuffer then writes the
     * calibration year plus PLATNOST_KALIBRACE.
     */
    public String deviceCalibrationDateExpired = "1.1.2016"; // [46] [47] [48] (year + 2, month, day) = kalibrace platna do
    public String deviceCalibrationDate = "1.1.2016"; // [46] [47] [48] (year, month, day) = naposledy kalibrovano
    private Pressure pressure = null;
    private Temperature temperature = null;
    private Flow flow = null;
    /**
     * Target flows for valve and valve2; both are compared against the single shared flow value.
     */
    private Flow requestedFlow = null;
    private Flow requestedFlow2 = null;
    private Medium medium = null;
    private Concentration concentration = null;
    private Valve valve = null;
    private Valve valve2 = null;
    public String infoStr = new String();
    public Ubyte ubyte = new Ubyte();
    /**
     * Years added to the decoded calibration year to form deviceCalibrationDateExpired.
     */
    public static final int PLATNOST_KALIBRACE = 2;

    /**
     * The helper objects keep the context passed here; setContext later replaces only the field
     * used by deviceInfoStr.
     */
    Radio4000(Context context)
    {
        this.context = context;
        pressure = new Pressure(context);
        temperature = new Temperature(context);
        flow = new Flow(context);
        requestedFlow = new Flow(context);
        requestedFlow2 = new Flow(context);
        valve = new Valve(context);
        valve2 = new Valve(context);
        medium = new Medium(context);
        concentration = new Concentration(context);
    }

    public void loadValve()
    {
        valve.loadValve();
    }

    void setContext(Context context)
    {
        this.context = context;
    }

    public double pressureValue()
    {
        return pressure.value;
    }

    public String pressureValueStr()
    {
        return pressure.valueStr();
    }

    public String pressureCaptionStr(String format)
    {
        return pressure.captionStr(format);
    }

    public String pressureCaptionStr()
    {
        return pressure.captionStr();
    }

    public void setPressureUnit(int unitIndex)
    {
        pressure.unitIndex = unitIndex;
    }

    public int PressureUnit()
    {
        return pressure.unitIndex;
    }

    public double temperatureValue()
    {
        return temperature.value;
    }

    public void setTemperatureValue(double value)
    {
        temperature.value = value;
    }

    public String temperatureValueStr()
    {
        return temperature.valueStr();
    }

    public String temperatureCaptionStr(String format)
    {
        return temperature.captionStr(format);
    }

    public String temperatureCaptionStr()
    {
        return temperature.captionStrMeasure();
    }

    public void setTemperatureUnit(int unitIndex)
    {
        temperature.unitIndex = unitIndex;
    }

    public int TemperatureUnit()
    {
        return temperature.unitIndex;
    }

    public double flowValue()
    {
        return flow.value;
    }

    public String flowValueStr()
    {
        return flow.valueStr();
    }

    public String flowValueProcStr()
    {
        // Out-of-range values show "-----" rather than a number, and a zero requested flow takes
        // this path too, so there is no division by zero. Example: flow 150 and requested 200 give
        // "75.0%".
        if ((flow.value < 0) || (flow.value > 10000000))
        {
            return "-----";
        }
        if ((requestedFlow.value <= 0) || (requestedFlow.value > 10000000))
        {
            return "-----";
        }
        return String.format("%1.1f%%", (flow.value / requestedFlow.value) * 100);
    }

    public String flowValueProcStr2()
    {
        if ((flow.value < 0) || (flow.value > 10000000))
        {
            return "-----";
        }
        if ((requestedFlow2.value <= 0) || (requestedFlow2.value > 10000000))
        {
            return "-----";
        }
        return String.format("%1.1f%%", (flow.value / requestedFlow2.value) * 100);
    }

    /**
     * Clamps to 0 for negative flow and 100 above 10000000; otherwise truncates toward zero.
     * Example: 199.9/200 gives 99, and 300/200 gives 150, since there is no upper clamp in the
     * normal case.
     */
    public int flowValueProc()
    {
        if (flow.value < 0)
        {
            return 0;
        }
        if (flow.value > 10000000)
        {
            return 100;
        }
        if ((requestedFlow.value <= 0) || (requestedFlow.value > 10000000))
        {
            return 0;
        }
        return (int) ((flow.value / requestedFlow.value) * 100);
    }

    /**
     * Same rules as flowValueProc, but uses requestedFlow2 as the divisor.
     */
    public int flowValueProc2()
    {
        if (flow.value < 0)
        {
            return 0;
        }
        if (flow.value > 10000000)
        {
            return 100;
        }
        if ((requestedFlow2.value <= 0) || (requestedFlow2.value > 10000000))
        {
            return 0;
        }
        return (int) ((flow.value / requestedFlow2.value) * 100);
    }

    public String flowCaptionStr(String format)
    {
        return flow.captionStr(format);
    }

    public String flowCaptionStr()
    {
        return flow.captionStr();
    }

    public void setFlowUnit(int unitIndex)
    {
        flow.unitIndex = unitIndex;
    }

    public int FlowUnit()
    {
        return flow.unitIndex;
    }

    public String valveDescriptionStr()
    {
        return valve.descriptionStr();
    }

    public String valveDescriptionStr2()
    {
        return valve2.descriptionStr();
    }

    /**
     * Formats the valve's nominal flow and qSet with the flow unit, and dp and dpm with the
     * pressure unit, before the valve builds its text. The string therefore follows the units
     * currently selected.
     */
    public String presettingStr()
    {
        valve.nominalFlowStr = flow.valueStr(valve.nominalFlow);
        valve.qSetStr = flow.valueStr(valve.qSet);
        valve.dpStr = pressure.valueStr(valve.dp);
        valve.dpmStr = pressure.valueStr(valve.dpm);
        return valve.presettingStr(true);
    }

    public String presettingStr2()
    {
        valve2.nominalFlowStr = flow.valueStr(valve2.nominalFlow);
        valve2.qSetStr = flow.valueStr(valve2.qSet);
        valve2.dpStr = pressure.valueStr(valve2.dp);
        valve2.dpmStr = pressure.valueStr(valve2.dpm);
        return valve2.presettingStr(true);
    }

    public double presettingValue()
    {
        return valve.n;
    }

    public double presettingValue2()
    {
        return valve2.n;
    }

    public double minPresettingValue()
    {
        return valve.nMin;
    }

    public double minPresettingValue2()
    {
        return valve2.nMin;
    }

    public double maxPresettingValue()
    {
        return valve.nMax;
    }

    public double maxPresettingValue2()
    {
        return valve2.nMax;
    }

    /**
     * Kv is recalculated right away, so the new preset takes effect in the next calculateFlow.
     */
    public void setPresettingValue(double value)
    {
        valve.n = value;
        valve.calculateKv();
    }

    public void setPresettingValue2(double value)
    {
        valve2.n = value;
        valve2.calculateKv();
    }

    public double directKv()
    {
        return valve.directKv;
    }

    public double directKv2()
    {
        return valve2.directKv;
    }

    /**
     * Writes both directKv and kv with the same value.
     */
    public void setDirectKv(double value)
    {
        valve.directKv = value;
        valve.kv = value;
    }

    public void setDirectKv2(double value)
    {
        valve2.directKv = value;
        valve2.kv = value;
    }

    public void setIsDirectKv(boolean isDirectKv)
    {
        valve.isDirectKv = isDirectKv;
    }

    public void setIsDirectKv2(boolean isDirectKv)
    {
        valve2.isDirectKv = isDirectKv;
    }

    public boolean isDirectKv()
    {
        return  valve.isDirectKv;
    }

    public boolean isDirectKv2()
    {
        return  valve2.isDirectKv;
    }

    public String manufacturerStr()
    {
        return valve.manufacturerStr;
    }

    public String manufacturerStr2()
    {
        return valve2.manufacturerStr;
    }

    /**
     * Both fields are assigned first, then the valve is reloaded.
     */
    public void setManufacturerAndValve(String manufacturerStr, String valveFileStr)
    {
        valve.manufacturerStr = manufacturerStr;
        valve.valveFileStr = valveFileStr;
        valve.loadValve();
    }

    public void setManufacturerAndValve2(String manufacturerStr, String valveFileStr)
    {
        valve2.manufacturerStr = manufacturerStr;
        valve2.valveFileStr = valveFileStr;
        valve2.loadValve();
    }

    public void setConnectionType(int value)
    {
        valve.connectionType = value;
    }

    public void setConnectionType2(int value)
    {
        valve2.connectionType = value;
    }

    public int connectionType()
    {
        return valve.connectionType;
    }

    public int connectionType2()
    {
        return valve2.connectionType;
    }

    public String valveName()
    {
        return valve.valveName();
    }

    public String valveName2()
    {
        return valve2.valveName();
    }

    public String valveFileStr()
    {
        return valve.valveFileStr;
    }

    public void setGroup(String g)
    {
        valve.group = g;
    }

    public String group()
    {
        return valve.group;
    }

    public void setGroup2(String g)
    {
        valve2.group = g;
    }

    public String group2()
    {
        return valve2.group;
    }


    public String valveFileStr2()
    {
        return valve2.valveFileStr;
    }

    public String mediumStr()
    {
        return medium.str(concentration);
    }

    public int mediumIndex()
    {
        return medium.unitIndex;
    }

    public void setMediumIndex(int unitIndex)
    {
        medium.unitIndex = unitIndex;
    }

    public double concentrationValue()
    {
        return concentration.value;
    }

    public void setConcentrationValue(double value)
    {
        concentration.value = value;
    }

    /**
     * Recomputes Kv, then flow from the current pressure, medium, temperature and concentration;
     * run decodeBuffer first so the pressure is current.
     */
    public void calculateFlow()
    {
        valve.calculateKv();
        flow.value = valve.calculateFlow(pressure.value, medium, temperature, concentration);
    }

    /**
     * Writes the same flow field as calculateFlow, overwriting any result computed for the first
     * valve.
     */
    public void calculateFlow2()
    {
        valve2.calculateKv();
        flow.value = valve2.calculateFlow(pressure.value, medium, temperature, concentration);
    }

    /**
     * Also stores the text in infoStr. Example: name "ABC", VC 4660, battery 85 and expiry
     * "1.1.2018" give "<connected> ABC <address>:4660 <power>:85%, <calibration>:1.1.2018".
     */
    public String deviceInfoStr()
    {
        infoStr = String.format("%s %s %s:%d %s:%d%%, %s:%s",
                                context.getString(R.string.title_connected_to),
                                deviceName,
                                context.getString(R.string.address),
                                deviceVC,
                                context.getString(R.string.power),
                                deviceBattery,
                                context.getString(R.string.calibration_expire),
                                deviceCalibrationDateExpired);
        return infoStr;
    }


    /**
     * Reads four bytes starting at first (first+3 must be inside data). It moves bit 7 of the
     * second byte to the top of the first and shifts the first byte right by one. Its low bit
     * becomes bit 7 of the second, and bytes 2 and 3 are copied unchanged. The ByteBuffer is read
     * in its default big-endian order as an IEEE float. Example: 7F 00 00 00 becomes 3F 80 00 00,
     * which is 1.0f.
     */
    public float picToIntel(byte[] data, int first) {
        // first - null 0 - in bytes
        byte[] b4 = new byte[4];
        int i;
        int[] k = new int[4];
        int m = 0x80;
        ByteBuffer b = ByteBuffer.allocate(4);
        k[0] = (ubyte.seti(data[first + 1]) & m) + (ubyte.seti(data[first + 0]) >> 1);
        k[1] = 0x80 * (int)(ubyte.seti(data[first + 0]) & 0x01) + (ubyte.seti(data[first + 1]) & 0x7F);
        k[2] = ubyte.seti(data[first + 2]);
        k[3] = ubyte.seti(data[first + 3]);
        for (i = 0; i < 4; i++)
        {
            b4[i] = ubyte.set(k[i]);
        }
        b.put(b4);
        return b.getFloat(0);
    }


    /**
     * Needs at least 128 bytes, since index 127 is read, and always returns true.
     */
    public boolean decodeBuffer(byte[] data)
    {
        Log.d(toString(), "decodeBuffer");
        // Stored from a signed byte, so a status of 0x80 or more is negative; the 0x20 bit test
        // still works on it.
        deviceStatus = data[0]; // [0] device status
        pressure.value = picToIntel(data, 1); // returns float
        temperature.isMeasured = (deviceStatus & TEMP_DICONNECTED) == 0; // temperature is undefined = teplota nezaznamenana
        if (temperature.isMeasured)
        {
            // Temperature is decoded only when the disconnected bit is clear, so a stale value
            // stays in place otherwise.
            temperature.value = picToIntel(data, 5); // returns float
        }
        // These four are read as signed bytes, unlike deviceVC and the date, which go through
        // naInt to get 0..255.
        deviceBattery = data[9]; // [9] device [%]
        converterBattery = data[127]; // [127] converter [%]
        deviceSoftVer = data[10]; // [10] software version
        deviceRecordsMem = data[11]; // [11] records in the memory = zaznamenane zaznamy v pameti
        deviceName = ""; // [12, + 32] name of device
        // Copies at most 32 characters from offset 12 and stops at the first byte below 13. That
        // covers a zero terminator and any byte of 0x80 or more, which is negative here; trailing
        // spaces are then trimmed.
        for (int i = 0; i < 32; i++)
        {
            if (data[i + 12] < 13)
            {
                break;
            }
            deviceName = deviceName + (char) data[i + 12];
        }
        deviceName = deviceName.trim();
        // Little-endian 16-bit value. Example: data[44]=0x34 and data[45]=0x12 give 0x1234 = 4660.
        deviceVC = naInt(data[44]);
        deviceVC += naInt(data[45]) << 8;

        // Kalibracni datum
        int year = naInt(data[46]) + 2000;
        int month = naInt(data[47]);
        int day = naInt(data[48]);
        // Moves Feb 29 to Feb 28 so the expiry date, PLATNOST_KALIBRACE years later, is a real
        // date. Example: 29.2.2016 becomes 28.2.2016 and expires 28.2.2018.
        if ((month == 2) && (day == 29))
        {
            day = 28;
        }
        // Only the ranges are checked, so 31.4 passes. On failure only the expiry string changes,
        // and deviceCalibrationDate keeps its previous value.
        if ((day < 1) || (day > 31) || (month < 1) || (month > 12))
        {
            deviceCalibrationDateExpired = "Unknown";
        }
        else
        {
            deviceCalibrationDateExpired = String.format("%d.%d.%d", day, month, year + PLATNOST_KALIBRACE);
            deviceCalibrationDate = String.format("%d.%d.%d", day, month, year);
        }
        return (true);
    }


    /**
     * Both message checks use the pressure from the last decoded frame.
     */
    public boolean valveFlowHasMessage()
    {
        return valve.flowHasMessage(pressure.value);
    }

    public boolean valveFlowHasMessage2()
    {
        return valve2.flowHasMessage(pressure.value);
    }

    public int valveFlowMessage()
    {
        return valve.flowMessage(pressure.value);
    }

    public int valveFlowMessage2()
    {
        return valve2.flowMessage(pressure.value);
    }

    public double requestedFlowValue()
    {
        return requestedFlow.value;
    }

    public double requestedFlowValue2()
    {
        return requestedFlow2.value;
    }

    public void setRequestedFlowValue(double value)
    {
        requestedFlow.value = value;
    }

    public void setRequestedFlowValue2(double value)
    {
        requestedFlow2.value = value;
    }

    public boolean valveHasPresetting()
    {
        return valve.hasPresetting();
    }

    public boolean valveHasPresetting2()
    {
        return valve2.hasPresetting();
    }

    /**
     * Maps 0..255 to a signed byte. Example: 200 gives 200-256 = -56. Input 127 takes the second
     * branch, but -129 cast to byte is still 127.
     */
    private byte naByte(int u)
    {
        if (u < 127)
        {
            return (byte)u;
        }
        return (byte)(u - 256);
    }

    /**
     * Inverse of naByte. Example: byte -56 gives 200.
     */
    private int naInt(byte b)
    {
        int i = (int)b;
        if (i < 0)
        {
            i += 256;
        }
        return i;
    }

    /**
     * Fixed value per router index 0..3; any other index gives 2200.
     */
    public int timeOutRouters(int routerIndex)
    {
        switch (routerIndex)
        {
            case 0: return 2020;
            case 1: return 3020;
            case 2: return 5020;
            case 3: return 7020;
            default: return 2200;
        }
    }

    /**
     * Looks up by router index, then by baudDiv; any pair not listed gives 4000. Example: router 2
     * with baudDiv 3 gives 4000, while router 3 with baudDiv 3 gives 2500. Router 0 lists only
     * baudDiv 0 and 4.
     */
    public int timeOutSignals(int routerIndex, int baudDiv)
    {
        switch (routerIndex)
        {
            case 0:
                switch (baudDiv)
                {
                    case 0:
                        return  1000;
                    case 4:
                        return  1200;
                    default: return 4000;
                }

            case 1:
                switch (baudDiv)
                {
                    case 0:
                        return  1000;
                    case 1:
                        return  1200;
                    case 4:
                        return  2500;
                    default: return 4000;
                }

            case 2:
                switch (baudDiv)
                {
                    case 0:
                        return  1000;
                    case 1:
                        return  1200;
                    case 2:
                        return  2500;
                    case 4:
                        return  2500;
                    default: return 4000;
                }

            case 3:
                switch (baudDiv)
                {
                    case 0:
                        return  1000;
                    case 1:
                        return  1200;
                    case 2:
                        return  2500;
                    case 3:
                        return  2500;
                    default: return 4000;
                }

            default: return 4000;
        }
    }

}
