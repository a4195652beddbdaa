/*
 * Builds a measurement series from the sensor memory image in RecordsComunicationAct.eeprom, or
 * from a CSV record file, and writes it back as CSV. decodeRecord reads header fields by fixed
 * address, with unsigned bytes, 16-bit characters and little-endian floats, then walks the samples
 * and timestamps each by adding the period. saveRecord writes eleven header lines and then one
 * line per row, and loadRecord reads exactly eleven header lines before the rows, so the two must
 * change together. The header's valve fields feed loadValve, which must run before flows are
 * computed. isNew and isChanged record whether the series still needs saving.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One measurement series recorded in the sensor. The header lies in the sensor's memory as
 * RecordsComunicationAct.startRecord writes it; from ADR_RECORD_START follows one sample per
 * period: the pressure and, with the temperature option, the temperature, each as a float in the
 * device layout. Flow is not stored; it is computed from the record's valve. A record file (.reco,
 * in the Records folder) is a CSV of the header and the rows.
 */
public class Record4000 {
	/**
	 * Options, place, description and connection type lie this far above their ADR_ addresses.
	 */
	static final int SHIFT_STANDARD_SENSOR = 400;
	/**
	 * Sample option bit: with it each sample holds a temperature after the pressure, 8 bytes
	 * instead of 4.
	 */
	static final int OPTIONS_TEMPERATURE = 0x02;

	public class Row {
		public String date = "";
		public String time = "";
		public double flow;
		public double pressure;
		public double temperature;
	}

	public Valve valve;
	public Pressure pressure;
	public Flow flow;
	public Temperature temperature;
	public Medium medium;
	public Concentration concentration;
	/**
	 * 7 sets the three low option bits, OPTIONS_TEMPERATURE among them.
	 */
	public int options = 7;
	public String place = "";
	public String description = "";
	public String date = "";
	public int periodSec = 1;
	public int periodMin = 0;
	public int periodHour = 0;
	public int count = 0;
	public Row[] records = new Row[0];
	/**
	 * decodeRecord sets both flags; a successful save or load clears both.
	 */
	public boolean isNew = true;
	public boolean isChanged = false;
	/**
	 * Seconds, minutes, hours and day, month, year - 2000: the parameter words of the set time and
	 * set date commands.
	 */
	public byte[] bufferTime = new byte[4];
	public byte[] bufferDate = new byte[4];
	Context context;

	Record4000(Context context) {
		this.context = context;
		valve = new Valve(context);
		pressure = new Pressure(context);
		flow = new Flow(context);
		temperature = new Temperature(context);
		medium = new Medium(context);
		concentration = new Concentration(context);
	}

	/**
	 * Fills the first three bytes of each buffer; the fourth is left as it is. Calendar counts
	 * months from 0, hence the +1, and the year is stored minus 2000 to fit a byte.
	 */
	public void dateTimeToBuffers() {
		Calendar now = Calendar.getInstance();
		bufferTime[0] = (byte) now.get(Calendar.SECOND);
		bufferTime[1] = (byte) now.get(Calendar.MINUTE);
		bufferTime[2] = (byte) now.get(Calendar.HOUR_OF_DAY);
		bufferDate[0] = (byte) now.get(Calendar.DAY_OF_MONTH);
		bufferDate[1] = (byte) (now.get(Calendar.MONTH) + 1);
		bufferDate[2] = (byte) (now.get(Calendar.YEAR) - 2000);
	}

	/**
	 * Reads a byte as unsigned, so 0xC8 gives 200 rather than -56.
	 */
	private static int u(byte[] data, int addr) {
		return data[addr] & 0xFF;
	}

	/**
	 * Reads at most len characters of two bytes each, low byte first, stopping at a 0 character;
	 * bytes 0x41 0x00 0x00 0x00 give "A".
	 */
	private static String string(byte[] data, int addr, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < len; i++, addr += 2) {
			char c = (char) (u(data, addr) + (u(data, addr + 1) << 8));
			if (c == 0) break;
			s.append(c);
		}
		return s.toString();
	}

	/**
	 * Reads the 4 bytes at addr as a little-endian IEEE float.
	 */
	private static float floatIntel(byte[] data, int addr) {
		return ByteBuffer.wrap(data, addr, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	/**
	 * Decodes the record that RecordsComunicationAct read into its eeprom image; the rows are the
	 * samples stored up to the end address the sensor reported.
	 */
	public boolean decodeRecord() {
		byte[] data = RecordsComunicationAct.eeprom.data;
		options = u(data, RecordsComunicationAct.ADR_RECORD_OPTIONS + SHIFT_STANDARD_SENSOR);
		place = string(data, RecordsComunicationAct.ADR_RECORD_PLACE + SHIFT_STANDARD_SENSOR, 20);
		description = string(data, RecordsComunicationAct.ADR_RECORD_DESC + SHIFT_STANDARD_SENSOR, 20);
		valve.manufacturerStr = string(data, RecordsComunicationAct.ADR_RECORD_MANUFACT, 40);
		// The stored valve name has no extension, while valve files end in .xml.
		valve.valveFileStr = string(data, RecordsComunicationAct.ADR_RECORD_VALVE, 40) + ".xml";
		valve.n = floatIntel(data, RecordsComunicationAct.ADR_RECORD_PRESET);
		valve.connectionType = u(data, RecordsComunicationAct.ADR_CONNECTION_TYPE + SHIFT_STANDARD_SENSOR);
		valve.isDirectKv = (options & RecordsComunicationAct.OPTIONS_DIRECT_KV) > 0;
		// directKv is read only when the option says the record uses it; otherwise the Valve keeps
		// its value.
		if (valve.isDirectKv) valve.directKv = floatIntel(data, RecordsComunicationAct.ADR_RECORD_DIRECT_KV);
		// Runs after every valve field is set, since the valve data it loads is used for the flows
		// below.
		valve.loadValve();
		int p = RecordsComunicationAct.ADR_RECORD_PERIOD;
		periodSec = u(data, p);
		periodMin = u(data, p + 1);
		periodHour = u(data, p + 2);
		int t = RecordsComunicationAct.ADR_RECORD_START_TIME;
		int d = RecordsComunicationAct.ADR_RECORD_START_DATE;
		Calendar time = Calendar.getInstance();
		// Calendar months start at 0 and the year is stored minus 2000; the bytes are taken in the
		// order dateTimeToBuffers writes them.
		time.set(2000 + u(data, d + 2), u(data, d + 1) - 1, u(data, d), u(data, t + 2), u(data, t + 1), u(data, t));
		date = String.format("%1$td.%1$tm.%1$tY %1$tH:%1$tM:%1$tS", time);
		int size = (options & OPTIONS_TEMPERATURE) > 0 ? 8 : 4;
		// The count is capped by what the memory actually holds: with 400 bytes after
		// ADR_RECORD_START and 8-byte samples, 50 are stored, so a header count of 60 yields 50
		// rows. The 16-bit header count is little-endian, and max guards an end address below the
		// start.
		int stored = (RecordsComunicationAct.eeprom.length - RecordsComunicationAct.ADR_RECORD_START) / size;
		count = Math.max(0, Math.min(stored, u(data, RecordsComunicationAct.ADR_RECORD_COUNT)
				+ (u(data, RecordsComunicationAct.ADR_RECORD_COUNT + 1) << 8)));
		Fix12 fix12 = new Fix12();
		records = new Row[count];
		for (int i = 0; i < count; i++) {
			int addr = RecordsComunicationAct.ADR_RECORD_START + i * size;
			Row row = records[i] = new Row();
			// Each row takes the running time, which then moves on by one period; with 30 s and 1
			// min each row lies 90 s after the previous one.
			row.date = String.format("%1$td.%1$tm.%1$tY", time);
			row.time = String.format("%1$tH:%1$tM:%1$tS", time);
			row.pressure = fix12.picToIntel(data, addr);
			// Without temperature samples a row takes the Temperature object's current value.
			row.temperature = size == 8 ? fix12.picToIntel(data, addr + 4) : temperature.value;
			row.flow = Flow.NOFLOW;
			if ((options & RecordsComunicationAct.OPTIONS_FLOW) > 0) {
				// calculateFlow reads the temperature from this object, so the row's temperature
				// is set first; the value stays set after the loop.
				temperature.value = row.temperature;
				row.flow = valve.calculateFlow(row.pressure, medium, temperature, concentration);
			}
			time.add(Calendar.SECOND, periodSec + 60 * periodMin + 3600 * periodHour);
		}
		isNew = true;
		isChanged = true;
		return true;
	}

	String defaultPath() {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/Records/";
	}

	public boolean saveRecord(String filename) {
		// try-with-resources closes the writer on every path.
		try (PrintWriter out = new PrintWriter(new FileWriter(defaultPath() + filename))) {
			out.println("Place;" + place);
			out.println("Description;" + description);
			out.println("Date;" + date);
			out.println("Manufacturer;" + valve.manufacturerStr);
			out.println("Valve;" + valve.valveFileStr);
			out.println("Presetting;" + valve.n);
			out.println("Connection_Type;" + valve.connectionType);
			out.println("Direct_Kv;" + valve.directKv);
			out.println("Options;" + options);
			out.println("Period;" + periodHour + ";" + periodMin + ";" + periodSec);
			out.println("Count;" + count);
			for (int i = 0; i < count; i++) {
				Row r = records[i];
				out.println(r.date + ";" + r.time + ";" + r.flow + ";" + r.pressure + ";" + r.temperature);
			}
			// PrintWriter swallows write errors, so checkError is the only way to see a failed
			// write.
			if (out.checkError()) return false;
		} catch (IOException e) {
			return false;
		}
		isNew = false;
		isChanged = false;
		return true;
	}

	/**
	 * Opens the file as given, else from the Records folder.
	 */
	public boolean loadRecord(String filename) {
		// A path that exists is used as given; anything else is taken as a name in the Records
		// folder.
		File file = new File(filename);
		if (!file.exists()) file = new File(defaultPath() + filename);
		List<Row> rows = new ArrayList<Row>();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			// The header is the eleven lines saveRecord writes; unknown keys such as Count are
			// skipped, and count is taken from the rows instead. A file shorter than that makes
			// readLine return null, and the resulting exception ends in false.
			for (int i = 0; i < 11; i++) {
				// The -1 limit keeps a trailing empty field, so "Place;" gives an empty place
				// instead of an index error.
				String[] f = in.readLine().split(";", -1);
				switch (f[0]) {
					case "Place": place = f[1]; break;
					case "Description": description = f[1]; break;
					case "Date": date = f[1]; break;
					case "Manufacturer": valve.manufacturerStr = f[1]; break;
					case "Valve": valve.valveFileStr = f[1]; break;
					case "Presetting": valve.n = Double.valueOf(f[1]); break;
					case "Connection_Type": valve.connectionType = Integer.valueOf(f[1]); break;
					case "Direct_Kv": valve.directKv = Double.valueOf(f[1]); break;
					case "Options": options = Integer.valueOf(f[1]); break;
					case "Period":
						periodHour = Integer.valueOf(f[1]);
						periodMin = Integer.valueOf(f[2]);
						periodSec = Integer.valueOf(f[3]);
						break;
				}
			}
			// Each row needs five fields; a short line or an unparsable number ends the load with
			// false. By then header fields may already be overwritten, but records is not.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] f = line.split(";");
				Row r = new Row();
				r.date = f[0];
				r.time = f[1];
				r.flow = Double.valueOf(f[2]);
				r.pressure = Double.valueOf(f[3]);
				r.temperature = Double.valueOf(f[4]);
				rows.add(r);
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
		// The direct Kv flag is not in the file, so it is rebuilt from the options.
		valve.isDirectKv = (options & RecordsComunicationAct.OPTIONS_DIRECT_KV) > 0;
		valve.loadValve();
		records = rows.toArray(new Row[0]);
		count = records.length;
		isNew = false;
		isChanged = false;
		return true;
	}
}
