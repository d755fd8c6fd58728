/*
 * Aggregates a list of analytics events into one Summary for the half-open time window [from, to).
 * посчитать makes a single pass over the events and counts them by name ("start", "download",
 * "publish", "agent_ask"). During that pass it collects durations and sizes into local lists. It
 * then derives two medians, an average size and the three most frequent error codes. Event is the
 * mutable input record, and its boxed fields may be null for "not reported"; Summary and
 * ErrorCount carry the result.
 */
package ru.jalsanix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventStats {
  private EventStats(){}

  public static final class Event {
    public long t;
    public String e = "";
    /**
     * ok has three states: TRUE for success, FALSE for failure and null for unknown. The code
     * below tests it with Boolean.TRUE/FALSE.equals, so a null never unboxes.
     */
    public Boolean ok;
    public String code = "";
    public Integer ms;
    public Double mb;
    public String target = "";
  }

  public static final class ErrorCount {
    public final String code;
    public final int n;

    ErrorCount(String code, int n){
      this.code = code;
      this.n = n;
    }
  }

  public static final class Summary {
    public int events, starts, downloads, downloadsOk, downloadsFail;
    public int downloadsNoStatus, publishes, publishesOk, publishesFail;
    public int asks, successful, decided;
    /**
     * Counters start at zero, while the median and average fields use -1 to mean no data.
     */
    public long medianDownloadMs = -1;
    public long medianAskMs = -1;
    public double avgMb = -1;
    public final List<ErrorCount> topErrors = new ArrayList<>();
    /**
     * Maps a publish target to a two-element array: index 0 counts successes and index 1 counts
     * failures.
     */
    public final Map<String, int[]> byTarget = new HashMap<>();

    /**
     * Ratio of successful to decided downloads and publishes, or -1 when none had a known outcome;
     * for example, 3 ok and 1 failed give 0.75.
     */
    public double share(){
      return decided == 0 ? -1 : (double) successful / decided;
    }
  }

  public static Summary посчитать(List<Event> input, long from, long to){
    Summary summary = new Summary();
    if (input == null) return summary;
    List<Long> downloadMs = new ArrayList<>();
    List<Long> askMs = new ArrayList<>();
    Map<String, Integer> errors = new HashMap<>();
    double mbSum = 0;
    int mbCount = 0;
    for (Event event : input){
      // Null entries and events outside [from, to) are skipped and are not counted in events.
      if (event == null || event.t < from || event.t >= to) continue;
      summary.events++;
      String name = event.e == null ? "" : event.e;
      if ("start".equals(name)) summary.starts++;
      else if ("download".equals(name)){
        summary.downloads++;
        if (Boolean.TRUE.equals(event.ok)){
          summary.downloadsOk++;
          summary.successful++;
          summary.decided++;
          if (event.ms != null) downloadMs.add(event.ms.longValue());
          if (event.mb != null){
            mbSum += event.mb;
            mbCount++;
          }
        }else if (Boolean.FALSE.equals(event.ok)){
          summary.downloadsFail++;
          summary.decided++;
        }else{
          // Downloads with unknown status are counted here but never enter decided, so they don't
          // affect share().
          summary.downloadsNoStatus++;
        }
      }
      else if ("publish".equals(name)){
        summary.publishes++;
        if (Boolean.TRUE.equals(event.ok)){
          summary.publishesOk++;
          summary.successful++;
          summary.decided++;
        }else if (Boolean.FALSE.equals(event.ok)){
          summary.publishesFail++;
          summary.decided++;
        }
        // Only publishes with a known outcome and a non-empty target are broken down per target.
        if (event.ok != null && event.target != null && !event.target.isEmpty()){
          int[] value = summary.byTarget.get(event.target);
          if (value == null){
            value = new int[] {0, 0};
            summary.byTarget.put(event.target, value);
          }
          if (Boolean.TRUE.equals(event.ok)) value[0]++;
          else value[1]++;
        }
      }
      else if ("agent_ask".equals(name)){
        summary.asks++;
        if (event.ms != null) askMs.add(event.ms.longValue());
      }
      // Error codes are tallied for any failed event whatever its name, including names that
      // matched no branch above.
      if (Boolean.FALSE.equals(event.ok) && event.code != null && !event.code.isEmpty()){
        Integer old = errors.get(event.code);
        errors.put(event.code, old == null ? 1 : old + 1);
      }
    }
    summary.medianDownloadMs = median(downloadMs);
    summary.medianAskMs = median(askMs);
    // Rounds the mean to one decimal: sizes 3.14 and 2.0 average 2.57, times 10 is 25.7, which
    // rounds to 26 and gives 2.6.
    summary.avgMb = mbCount == 0 ? -1 : Math.round(mbSum / mbCount * 10.0) / 10.0;
    List<Map.Entry<String, Integer>> sorted = new ArrayList<>(errors.entrySet());
    // Orders by count descending and breaks ties alphabetically by code, so the top-three cut is
    // deterministic.
    Collections.sort(sorted, (left, right) -> {
      int compare = Integer.compare(right.getValue(), left.getValue());
      return compare == 0 ? left.getKey().compareTo(right.getKey()) : compare;
    });
    for (int i = 0; i < sorted.size() && i < 3; i++){
      summary.topErrors.add(new ErrorCount(sorted.get(i).getKey(), sorted.get(i).getValue()));
    }
    return summary;
  }

  /**
   * Returns -1 for null or empty input, and sorts a copy so the caller's list is unchanged. For an
   * even size it rounds the mean of the two middle values: 1,2,4,5 gives (2+4)/2 = 3, and 1,2
   * gives 1.5 rounded to 2.
   */
  static long median(List<Long> values){
    if (values == null || values.isEmpty()) return -1;
    List<Long> sorted = new ArrayList<>(values);
    Collections.sort(sorted);
    int size = sorted.size();
    if (size % 2 == 1) return sorted.get(size / 2);
    int middle = size / 2;
    return Math.round((sorted.get(middle - 1) + sorted.get(middle)) / 2.0);
  }
}
