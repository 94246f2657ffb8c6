/*
 * Turns a recording file-name mask into an anchored regular expression, then fills an
 * AsteriskRecording from the pieces of each file name that match it. The constructor parses the
 * mask once. Each ${Type} or ${Type(options)} placeholder becomes one MaskVariable, kept in mask
 * order, and one lazy capture group. parseRecFileName hands capture group i to variable i-1, so
 * the list order and the group order must stay aligned. Time-based variables convert their capture
 * to milliseconds. Time and Date add to the recording's current timestamp and DateAndTime replaces
 * it, so placeholder order in the mask affects the result. Every recording is created with the
 * identifier given to the constructor.
 */
package com.evleren.panel.agent.asterisk.recording;

import com.evleren.panel.lib.asterisk.exception.InvalidOptionException;
import com.evleren.panel.lib.asterisk.exception.InvalidVariableException;
import com.evleren.panel.lib.asterisk.exception.PatternMatchException;
import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecording;
import com.evleren.panel.lib.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecFileNameParser {

  private enum VariableType {
    Ignore, Tenant, Tag, Time, Date, DateAndTime, CDRUniqueId, CallerIdName, CallerIdNumber, SrcExtension, DstExtension
  };

  private String identifier;

  private String mask;

  private Pattern pattern;

  /**
   * Index i here holds the variable for capture group i+1 of pattern.
   */
  private List<MaskVariable> maskVariables;

  /**
   * Group 1 is the type name and optional group 2 is the text inside parentheses.
   * "${Time(seconds)}" yields "Time" and "seconds", while "${Tag}" yields "Tag" and a null group
   * 2.
   */
  private static final String MASK_VARIABLE_PATTERN = "\\$\\{(.+?)(?:\\((.+?)\\))?\\}";

  private static final Logger logger = LoggerFactory.getLogger(RecFileNameParser.class);

  public RecFileNameParser(String identifier, String mask) throws InvalidVariableException, InvalidOptionException {
    this.mask = mask;
    this.identifier = identifier;
    parseMask(mask);
  }

  public String getMask() {
    return mask;
  }

  public AsteriskRecording parseRecFileName(String fileName) throws Exception {
    logger.debug("Parsing filename: {} with pattern {}", fileName, pattern.pattern());
    AsteriskRecording recording = new AsteriskRecording(identifier);
    Matcher matcher = pattern.matcher(fileName);
    // Because the pattern is wrapped in ^ and $, find succeeds only if the whole name matches.
    // groupCount equals the number of placeholders.
    if (matcher.find()) {
      for (int i = 1; i < matcher.groupCount() + 1; i++) {
        // Variables are applied left to right, which decides how timestamp additions and
        // replacements combine.
        maskVariables.get(i - 1).setValue(recording, matcher.group(i));
      }
      return recording;
    } else {
      throw new PatternMatchException("Failed to match filename: " + fileName + " with pattern: " + pattern.pattern());
    }
  }

  private void parseMask(String mask) throws InvalidVariableException, InvalidOptionException {
    logger.debug("Parsing mask: {}", mask);
    // The list is rebuilt from empty, so the variables and the compiled pattern always describe
    // the same mask.
    maskVariables = new ArrayList<MaskVariable>();
    Matcher matcher = Pattern.compile(MASK_VARIABLE_PATTERN).matcher(mask);
    while (matcher.find()) {
      logger.debug("Mask variable found type: {} options: {}", matcher.group(1), matcher.group(2));
      maskVariables.add(buildMaskVariable(matcher.group(1), matcher.group(2)));
    }
    // Placeholders become "##", the literal text is escaped, and then each "##" becomes "(.+?)".
    // For example, "${Tag}_${CDRUniqueId}.wav" gives two groups separated by "_" and followed by
    // the escaped ".wav".
    String fileNameMask = Utilities.escapeRegexSpecialChars(matcher.replaceAll("##")).replace("##", "(.+?)");
    fileNameMask = "^" + fileNameMask + "$";
    logger.debug("Mask file name pattern: {}", fileNameMask);
    pattern = Pattern.compile(fileNameMask);
  }

  private MaskVariable buildMaskVariable(String type, String opt) throws InvalidVariableException,
  InvalidOptionException {
    VariableType variableType = null;
    try {
      // valueOf is case-sensitive, so "tag" is rejected and raised as InvalidVariableException.
      variableType = VariableType.valueOf(type);
    } catch (Exception e) {
      throw new InvalidVariableException(type + " is not a valid variable");
    }
    MaskVariable var = null;
    switch (variableType) {
    case Ignore:
      var = new IgnoreMaskVariable(opt);
      break;
    case Tenant:
      var = new TenantMaskVariable(opt);
      break;
    case Tag:
      var = new TagMaskVariable(opt);
      break;
    case Time:
      var = new TimeMaskVariable(opt);
      break;
    case Date:
      var = new DateMaskVariable(opt);
      break;
    case DateAndTime:
      var = new DateAndTimeMaskVariable(opt);
      break;
    case CDRUniqueId:
      var = new CDRUniqueIdMaskVariable(opt);
      break;
    case CallerIdName:
      var = new CallerIdNameMaskVariable(opt);
      break;
    case CallerIdNumber:
      var = new CallerIdNumberMaskVariable(opt);
      break;
    case SrcExtension:
      var = new SrcExtensionMaskVariable(opt);
      break;
    case DstExtension:
      var = new DstExtensionMaskVariable(opt);
      break;
    }
    return var;
  }

  private abstract class MaskVariable {

    protected String options;

    public MaskVariable(String options) {
      this.options = options;
    }

    public abstract void setValue(AsteriskRecording recording, String value) throws Exception;
  }

  /**
   * The captured text is still matched, so it consumes its part of the name, but it is stored
   * nowhere.
   */
  private class IgnoreMaskVariable extends MaskVariable {

    public IgnoreMaskVariable(String options) {
      super(options);

    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      // do nothing
    }

  }

  private class TenantMaskVariable extends MaskVariable {

    public TenantMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      recording.setTenantId(value);
    }

  }

  private class TagMaskVariable extends MaskVariable {

    public TagMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      recording.setTag(value);
    }

  }

  /**
   * Options are either a unit keyword, in which case the capture must be a plain long, or a
   * SimpleDateFormat pattern applied to the capture.
   */
  private abstract class TimeBasedMaskVariable extends MaskVariable {

    private static final String MILLISECONDS_OPTION = "milliseconds";

    private static final String SECONDS_OPTION = "seconds";

    private static final String MINUTES_OPTION = "minutes";

    protected SimpleDateFormat formatter;

    public TimeBasedMaskVariable(String options, boolean isGMT) {
      super(options);
      // formatter stays null exactly for the three unit keywords, and convertValueToMilliseconds
      // branches on that. Time parses in GMT, so a time-of-day capture becomes an offset from
      // midnight that can be added to a date. Date and DateAndTime use the default zone.
      if (!options.equals(MILLISECONDS_OPTION) && !options.equals(SECONDS_OPTION) && !options.equals(MINUTES_OPTION)) {
        formatter = new SimpleDateFormat(options);
        if (isGMT) {
          formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
      }
    }

    /**
     * With "seconds", "90" becomes 90000; with "minutes", it becomes 5400000. A non-numeric
     * capture throws NumberFormatException from Long.parseLong.
     */
    protected long convertValueToMilliseconds(String value) throws InvalidOptionException, ParseException {
      if (formatter == null) {
        long time = Long.parseLong(value);
        if (options.equals(MILLISECONDS_OPTION)) {
          return time;
        } else if (options.equals(SECONDS_OPTION)) {
          return time * 1000;
        } else if (options.equals(MINUTES_OPTION)) {
          return time * 1000 * 60;
        } else {
          throw new InvalidOptionException("");
        }
      } else {
        // For example, with options "HHmmss" in GMT, "013000" parses to 5400000 milliseconds,
        // which is one and a half hours past the epoch.
        return formatter.parse(value).getTime();
      }
    }
  }

  private class TimeMaskVariable extends TimeBasedMaskVariable {

    public TimeMaskVariable(String options) {
      super(options, true);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) throws Exception {
      // Adds onto whatever Date or DateAndTime already set, so a date placeholder plus a time
      // placeholder sum to a full instant.
      recording.setTimestamp(recording.getTimestamp() + convertValueToMilliseconds(value));
    }
  }

  private class DateMaskVariable extends TimeBasedMaskVariable {

    public DateMaskVariable(String options) {
      super(options, false);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) throws InvalidOptionException, ParseException {
      recording.setTimestamp(recording.getTimestamp() + convertValueToMilliseconds(value));
    }
  }

  private class DateAndTimeMaskVariable extends TimeBasedMaskVariable {

    public DateAndTimeMaskVariable(String options) {
      super(options, false);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) throws InvalidOptionException, ParseException {
      // Overwrites the timestamp, so any Time or Date captured earlier in the mask is lost, while
      // later ones add to it.
      recording.setTimestamp(convertValueToMilliseconds(value));
    }
  }

  /**
   * The unique id is stored exactly as captured, with no conversion.
   */
  private class CDRUniqueIdMaskVariable extends MaskVariable {

    public CDRUniqueIdMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      recording.setCdrUniqueId(value);
    }

  }

  private class CallerIdNameMaskVariable extends MaskVariable {

    public CallerIdNameMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      // Stored verbatim, and the capture is never empty because each group needs at least one
      // character.
      recording.setCallerIdName(value);
    }

  }

  private class CallerIdNumberMaskVariable extends MaskVariable {

    public CallerIdNumberMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      recording.setCallerIdNumber(value);
    }
  }

  private class SrcExtensionMaskVariable extends MaskVariable {

    public SrcExtensionMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      // Like the destination extension below, the value is kept as a string without any numeric
      // check.
      recording.setSrcExtension(value);
    }

  }

  private class DstExtensionMaskVariable extends MaskVariable {

    public DstExtensionMaskVariable(String options) {
      super(options);
    }

    @Override
    public void setValue(AsteriskRecording recording, String value) {
      recording.setDstExtension(value);
    }

  }

}
