/*
 * Converts between a turnaround time in seconds and a 0-240 slider position, where the position
 * rises one step per second up to 60 seconds and then by coarser steps up to one hour. apply and
 * unapply plug these conversions into ComputedOption, so the option can be read and written as a
 * slider position while the underlying option holds seconds. asText formats a number of seconds
 * for display.
 */
package org.zeroturnaround.eclipse.config.ui;

import org.zeroturnaround.jrebel.client.common.options.ComputedOption;
import org.zeroturnaround.jrebel.client.common.options.IOption;

public class TurnaroundTimeSliderComp extends ComputedOption<Integer, Integer> {
  /* Scale converters examples:
  0 -> 1s
  60 -> 60s
  150 -> 5min
  180 -> 15min
  210 -> 30min
  240 -> 60min
  */
  static final int MAX_VALUE = 240;
  
  public TurnaroundTimeSliderComp(IOption<Integer> underlying) {
    super(underlying);
  }

  /**
   * Piecewise linear mapping with integer division, so values inside a band round down. For
   * example, 1000 s gives (1000-900)/30+180 = 183, and scaleToSeconds(183) gives 990. Inputs below
   * 1 give 1, and inputs above 3600 give MAX_VALUE.
   */
  public static int secondsToScale(int seconds) {
    if (seconds < 1) {
      return 1;
    } else if (seconds <= 60) {
      return seconds;
    } else if (seconds <= 180) {
      return (seconds - 60) / 2 + 60;
    } else if (seconds <= 300) {
      return (seconds - 180) / 4 + 60 + 60;
    } else if (seconds <= 900) {
      return (seconds - 300) / 20 + 30 + 60 + 60;
    } else if (seconds <= 1800) {
      return (seconds - 900) / 30 + 30 + 30 + 60 + 60;
    } else if (seconds <= 3600) {
      return (seconds - 1800) / 60 + 30 + 30  + 30 + 60 + 60;
    } else {
      return MAX_VALUE;
    }
  }

  /**
   * Inverse of secondsToScale, band by band. For example, 125 falls in the 121-150 band:
   * (125-120)*4+180 = 200 s. Values above 240 throw IllegalStateException.
   */
  public static int scaleToSeconds(int scaleValue) {
    if (scaleValue == 0) {
      return 1;
    } else if (scaleValue <= 60) {
      return scaleValue;
    } else if (scaleValue <= 60 + 60) {
      return (scaleValue - 60) * 2 + 60;
    } else if (scaleValue <= 60 + 60 + 30) {
      return (scaleValue - 60 - 60) * 4 + 180;
    } else if (scaleValue <= 60 + 60 + 30 + 30) { 
      return (scaleValue - 60 - 60 - 30) * 20 + 300;
    } else if (scaleValue <= 60 + 60 + 30 + 30 + 30) {
      return (scaleValue - 60 - 60 - 30 - 30) * 30 + 900;
    } else if (scaleValue <= 60 + 60 + 30 + 30 + 30 + 30) {
      return (scaleValue - 60 - 60 - 30 - 30 - 30) * 60 + 1800;
    } else {
      throw new IllegalStateException("Invalid scale value: " + scaleValue);
    }
  }
  
  /**
   * Splits the seconds into hours, minutes and seconds, joined by single spaces. For example, 3725
   * gives "1h 2min 5s" and 120 gives "2min". Zero or negative input appends nothing.
   */
  public static String asText(int seconds) {
    StringBuilder sb = new StringBuilder();
    if (seconds >= 3600) {
      int hours = seconds / 3600;
      sb.append(hours + "h");
      seconds -= hours * 3600;
    }
    if (seconds >= 60) {
      int minutes = seconds / 60;
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append(minutes + "min");
      seconds -= minutes * 60;
    }
    if (seconds > 0) {
      if (sb.length() > 0) {
        sb.append(" ");
      }
      sb.append(seconds + "s");
    }
    return sb.toString();
  }

  @Override
  public Integer apply(Integer value) {
    return secondsToScale(value);
  }

  @Override
  public Integer unapply(Integer value) {
    return scaleToSeconds(value);
  }
}
