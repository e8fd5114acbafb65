/*
 * Formats lap JSON for display as m:ss.mmm times and lap numbers, showing Out lap or a dash when a
 * value is missing or not positive.
 */
package tv.ralnenix.premium;

import java.util.Locale;

import org.json.JSONObject;

public final class F1TimingRules {
  public static String lap(JSONObject value) {
    if (value == null) return "—";
    double duration = value.optDouble("lap_duration", Double.NaN);
    if (Double.isNaN(duration) || Double.isInfinite(duration) || duration <= 0) {
      return value.optBoolean("is_pit_out_lap") ? "Out lap" : "—";
    }
    // Example: 83.456 s rounds to 83456 thousandths, which prints as 1:23.456.
    long thousandths = Math.round(duration * 1_000);
    return String.format(Locale.US, "%d:%02d.%03d", thousandths / 60_000, thousandths / 1_000 % 60, thousandths % 1_000);
  }
  public static String count(JSONObject value) {
    int number = value == null ? 0 : value.optInt("lap_number");
    return number > 0 ? String.valueOf(number) : "—";
  }
}
