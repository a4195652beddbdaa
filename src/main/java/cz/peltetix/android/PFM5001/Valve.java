package cz.peltetix.android.PFM5001;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One balancing valve, loaded from assets/valves/&lt;manufacturerStr&gt;/&lt;valveFileStr&gt;. A file holds
 * the valve's group and a kv table against presetting per connection type; a pressure-independent
 * valve also gives its nominal flow (l/h) and the differential pressures dp..dpm (Pa) of its
 * control range. Flow in l/h follows from pressure in Pa as kv·√(10·p).
 */
public class Valve {
	public String manufacturerStr = "Danfoss";
	public String valveFileStr = "MSV-F  DN 15.xml";
	public String group = "MSV-BD";
	public int connectionType = 12;
	public double n = 5;
	public double nMin = 0;
	public double nMax = 0;
	public double kv = 1;
	public double directKv = 1;
	public boolean isDirectKv = false;
	/**
	 * Pressure-independent valves only: flow at the largest presetting, the flow set by n, and the
	 * start and end of the control range.
	 */
	public double nominalFlow = 0;
	public double qSet = 0;
	public double dp = 0;
	public double dpm = 0;
	public String nominalFlowStr = "";
	public String qSetStr = "";
	public String dpStr = "";
	public String dpmStr = "";
	/**
	 * Connection types the file offers, in file order, and the kv table of each as {n, kv} points.
	 */
	public List<Integer> connectionTypes = new ArrayList<Integer>();
	private Map<Integer, List<double[]>> tables = new HashMap<Integer, List<double[]>>();
	Context context;

	Valve(Context context) {
		this.context = context;
	}

	boolean isPressureIndependent() {
		return nominalFlow > 0;
	}

	/**
	 * Reads the file and calculates kv at the present n and connectionType; n itself is left as it is.
	 */
	public boolean loadValve() {
		connectionTypes.clear();
		tables.clear();
		nominalFlow = dp = dpm = 0;
		try (InputStream in = context.getAssets().open("valves/" + manufacturerStr + "/" + valveFileStr)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int type = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) continue;
				if (parser.getName().equals("Valve")) {
					group = parser.getAttributeValue(null, "group");
					nominalFlow = number(parser.getAttributeValue(null, "nominalFlow"));
					dp = number(parser.getAttributeValue(null, "dp"));
					dpm = number(parser.getAttributeValue(null, "dpm"));
				} else if (parser.getName().equals("Connection")) {
					type = (int) number(parser.getAttributeValue(null, "type"));
					connectionTypes.add(type);
					tables.put(type, new ArrayList<double[]>());
				} else if (parser.getName().equals("Kv")) {
					tables.get(type).add(new double[] {number(parser.getAttributeValue(null, "n")), number(parser.getAttributeValue(null, "kv"))});
				}
			}
		} catch (Exception e) {
			return false;
		}
		calculateKv();
		return true;
	}

	private static double number(String s) {
		return s == null ? 0 : Double.valueOf(s);
	}

	/**
	 * kv at presetting n, straight from the table of connectionType (the first table where the
	 * file has none for it) between its points and held at its ends; the entered kv when
	 * isDirectKv. nMin and nMax follow that table. A pressure-independent valve sets its flow to the
	 * share n/nMax of the nominal flow, and its kv is the one that gives that flow at the start of
	 * the control range.
	 */
	public void calculateKv() {
		List<double[]> t = tables.get(tables.containsKey(connectionType) || connectionTypes.isEmpty() ? connectionType : connectionTypes.get(0));
		if (t == null) t = new ArrayList<double[]>();
		nMin = t.isEmpty() ? 0 : t.get(0)[0];
		nMax = t.isEmpty() ? 0 : t.get(t.size() - 1)[0];
		if (isDirectKv) {
			kv = directKv;
		} else if (isPressureIndependent()) {
			qSet = nominalFlow * Math.min(Math.max(n, nMin), nMax) / nMax;
			kv = qSet / Math.sqrt(10 * dp);
		} else if (!t.isEmpty()) {
			int i = 1;
			while (i < t.size() - 1 && n > t.get(i)[0]) i++;
			if (t.size() == 1 || n <= t.get(0)[0]) kv = t.get(0)[1];
			else if (n >= t.get(i)[0]) kv = t.get(i)[1];
			else kv = t.get(i - 1)[1] + (t.get(i)[1] - t.get(i - 1)[1]) * (n - t.get(i - 1)[0]) / (t.get(i)[0] - t.get(i - 1)[0]);
		}
	}

	/**
	 * Keeps n within the presetting range.
	 */
	public void checkN() {
		if (n < nMin) n = nMin;
		if (n > nMax) n = nMax;
	}

	public boolean hasPresetting() {
		return nMax > nMin;
	}

	public boolean hasCalculationPresetting() {
		return hasPresetting() && !isPressureIndependent();
	}

	public boolean hasCalculationPressureLoss() {
		return !isPressureIndependent();
	}

	/**
	 * Flow in l/h through the valve at pressure p in Pa. A pressure-independent valve holds its set
	 * flow within dp..dpm and falls below it as kv·√(10·p) under dp.
	 */
	public double calculateFlow(double p, Medium medium, Temperature temperature, Concentration concentration) {
		double q = kv * Math.sqrt(10 * Math.max(p, 0));
		if (isPressureIndependent() && !isDirectKv) {
			return Math.min(q, qSet) * medium.koefABQM(temperature, concentration);
		}
		return q * medium.koef(temperature, concentration);
	}

	/**
	 * Pressure in Pa that gives the flow at the present n, or -1 where it can't be calculated.
	 */
	public double calculatePressureLoss(double flow, Medium medium, Temperature temperature, Concentration concentration) {
		calculateKv();
		double k = kv * medium.koef(temperature, concentration);
		if (!hasCalculationPressureLoss() || k <= 0 || flow < 0) return -1;
		return Math.pow(flow / k, 2) / 10;
	}

	public boolean flowHasMessage(double p) {
		return isPressureIndependent() && !isDirectKv && (p < dp || p > dpm);
	}

	/**
	 * The string id of what the Info button shows for pressure p.
	 */
	public int flowMessage(double p) {
		if (isPressureIndependent() && p < dp) return R.string.dp_below_range;
		if (isPressureIndependent() && p > dpm) return R.string.dp_above_range;
		return R.string.info;
	}

	public String valveName() {
		Branch4000 branch = new Branch4000();
		branch.valveFile = valveFileStr;
		return branch.valveName();
	}

	public String descriptionStr() {
		return manufacturerStr + " " + valveName();
	}

	/**
	 * The presetting, or the entered Kv; with full, a pressure-independent valve adds its nominal
	 * flow, set flow and control range as the caller formatted them in its units.
	 */
	public String presettingStr(boolean full) {
		if (isDirectKv) return String.format("Kv %4.2f", directKv);
		if (!hasPresetting()) return String.format("Kvs %4.2f", kv);
		String s = String.format("%3.1f", n);
		if (full && isPressureIndependent()) {
			s += " (Qnom " + nominalFlowStr + ", Qset " + qSetStr + ", dp " + dpStr + " - " + dpmStr + ")";
		}
		return s;
	}
}
