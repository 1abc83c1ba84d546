/*
 * Maps a duration in seconds to a slider position from 1 to 240 and back again. Short durations
 * get finer steps. It also formats seconds as readable text. apply converts the stored seconds to
 * the slider scale, and unapply converts a slider position back to seconds.
 */
package org.zeroturnaround.eclipse.config.components;

import org.zeroturnaround.jrebel.client.common.options.ComputedOption;
import org.zeroturnaround.jrebel.client.common.options.IOption;

public class TurnaroundTimeSliderOption extends ComputedOption<Integer, Integer> {
  /**
   * Highest slider position; it stands for one hour or more.
   */
  public static final int MAX_VALUE = 240;

  public TurnaroundTimeSliderOption(IOption<Integer> underlying) {
    super(underlying);
  }

  @Override
  public Integer apply(Integer value) {
    return secondsToScale(value);
  }

  @Override
  public Integer unapply(Integer value) {
    return scaleToSeconds(value);
  }

  /**
   * Units that are zero are left out. 3725 becomes "1h 2min 5s", 120 becomes "2min", and 0 gives
   * an empty string.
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

  /**
   * The steps per scale unit are 1 s up to 60, 2 s up to 180, 4 s up to 300, 20 s up to 900, 30 s
   * up to 1800 and 60 s up to 3600. Integer division rounds down, so 61 s maps to 60 and comes
   * back as 60 s.
   */
  public static int secondsToScale(int seconds) {
    if (seconds < 1) {
      // less than one second
      return 1;
    } else if (seconds <= 60) {
      // up to 1 minute
      return seconds;
    } else if (seconds <= 180) {
      return ((seconds - 60) / 2) + 60;
    } else if (seconds <= 300) {
      // For example, 240 s gives (60 / 4) + 120 = 135, and scaleToSeconds(135) returns 240.
      return ((seconds - 180) / 4) + 120;
    } else if (seconds <= 900) {
      return ((seconds - 300) / 20) + 150;
    } else if (seconds <= 1800) {
      return ((seconds - 900) / 30) + 180;
    } else if (seconds <= 3600) {
      // 3600 s gives 1800 / 60 + 210 = 240, the maximum.
      return ((seconds - 1800) / 60) + 210;
    } else {
      return MAX_VALUE;
    }
  }

  /**
   * This is the inverse of secondsToScale. Each segment's base value matches the other method's
   * boundaries, for example 150 gives 300 s and 210 gives 1800 s.
   */
  public static int scaleToSeconds(int scaleValue) {
    if (scaleValue == 0) {
      // 0 is treated as one second
      return 1;
    } else if (scaleValue <= 60) {
      // up to 1 minute
      return scaleValue;
    } else if (scaleValue <= 120) {
      return ((scaleValue - 60) * 2) + 60;
    } else if (scaleValue <= 150) {
      return ((scaleValue - 120) * 4) + 180;
    } else if (scaleValue <= 180) {
      return ((scaleValue - 150) * 20) + 300;
    } else if (scaleValue <= 210) {
      return ((scaleValue - 180) * 30) + 900;
    } else if (scaleValue <= 240) {
      return ((scaleValue - 210) * 60) + 1800;
    } else {
      // Slider positions above MAX_VALUE are rejected.
      throw new IllegalStateException("Invalid scale value: " + scaleValue);
    }
  }
}
