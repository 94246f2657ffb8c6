/*
 * Builds recording file names from a mask such as rec-${Tenant}-${Time(HH-mm)}. The constructor
 * parses the mask once into a template with numbered placeholders ([0], [1], ...) and a parallel
 * list of variable objects, one per ${...} found, in mask order. Each getRecordingFileName call
 * asks every variable for its value from the tenant, call segments and channels, then substitutes
 * those values into the template. Unknown variable names fail in the constructor, and value
 * lookups fail in getRecordingFileName.
 */
package com.evleren.panel.server.core.asterisk;

import com.evleren.panel.lib.asterisk.exception.InvalidOptionException;
import com.evleren.panel.lib.asterisk.exception.InvalidVariableException;
import com.evleren.panel.lib.asterisk.model.AsteriskChannel;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecFileNameGenerator {

	/**
	 * Group 1 is the variable name and group 2 is the optional text in parentheses: ${Tenant}
	 * gives (Tenant, null), and ${Date(yyyyMMdd)} gives (Date, yyyyMMdd).
	 */
	private static final String MASK_VARIABLE_PATTERN = "\\$\\{(.+?)(?:\\((.+?)\\))?\\}";
	private static final Logger logger = LoggerFactory.getLogger(RecFileNameGenerator.class);

	private String mask;
	/**
	 * The mask with each variable replaced by its index in maskVariables; for
	 * rec-${Tenant}-${Time(HH-mm)} it is rec-[0]-[1].
	 */
	private String fileNameTemplate;
	private List<MaskVariable> maskVariables;

	public RecFileNameGenerator(String mask) throws InvalidVariableException, InvalidOptionException {
		this.mask = mask;
		parseMask(mask);
	}

	public String getMask() {
		return mask;
	}

	/**
	 * Makes caller ID text usable as a single path segment: slashes, backslashes and NUL become
	 * underscores, then each .. becomes one underscore, so a/../b turns into a___b. Only the
	 * caller ID name and number variables use it.
	 */
	private static String toFileNameComponent(String value) {
		String component = value.replaceAll("[/\\\\\\x00]", "_");
		return component.replace("..", "_");
	}

	public String getRecordingFileName(String tenantId,
			CallSegment recordingCallSegment,
			AsteriskChannel recordingAsteriskChannel,
			CallSegment dialingCallSegment,
			AsteriskChannel dialingAsteriskChannel) throws Exception {
		String recordingCallFileName = new String(fileNameTemplate);
		// Values are computed for every variable in mask order, so index i in values matches
		// placeholder [i] in the template.
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < maskVariables.size(); i++) {
			MaskVariable maskVariable = maskVariables.get(i);
			values.add(maskVariable.getValue(tenantId, recordingCallSegment, recordingAsteriskChannel, dialingCallSegment, dialingAsteriskChannel));
		}

		// Placeholders are filled in a single pass, so an inserted value is not scanned again.
		Matcher matcher = Pattern.compile("\\[\\d+\\]").matcher(recordingCallFileName);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// A placeholder with no matching index keeps its own text, because replacement starts
			// as the matched group. A literal [n] already in the mask is also picked up here and
			// is replaced whenever n is a valid index.
			String replacement = matcher.group();
			for (int i = 0; i < values.size(); i++) {
				if (matcher.group().equals("[" + i + "]")) {
					replacement = values.get(i);
				}
			}
			// quoteReplacement stops $ and \ in values from being read as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);

		return result.toString();
	}

	private void parseMask(String mask) throws InvalidVariableException, InvalidOptionException {
		logger.debug("Parsing mask: {}", mask);

		fileNameTemplate = new String(mask);
		maskVariables = new ArrayList<RecFileNameGenerator.MaskVariable>();

		Pattern patternObj = Pattern.compile(MASK_VARIABLE_PATTERN);
		Matcher matcher = patternObj.matcher(mask);
		int i = 0;
		while (matcher.find()) { 
			logger.debug("Mask variable found type: {} options: {}", matcher.group(1), matcher.group(2));
			maskVariables.add(buildMaskVariable(matcher.group(1), matcher.group(2)));
			// replace swaps every occurrence of this exact variable text. A mask with ${Tenant}
			// twice therefore gets [0] in both places, while the second match still adds a
			// variable whose index never appears in the template.
			fileNameTemplate = fileNameTemplate.replace(matcher.group(0), "[" + i + "]");
			i++;
		}
	}

	/**
	 * Maps the name to a VariableType and builds its variable. Names are case-sensitive, so
	 * ${tenant} fails with InvalidVariableException.
	 */
	private MaskVariable buildMaskVariable(String typeString, String options) throws InvalidVariableException, InvalidOptionException {
		VariableType type;
		try {
			type = VariableType.valueOf(typeString);
		} catch (Exception e) {
			throw new InvalidVariableException(typeString + " is not a valid variable");
		}

		switch (type) {
		case Ignore:
			return new IgnoreMaskVariable(options);
		case Tenant:
			return new TenantMaskVariable(options);
		case Tag:
			return new TagMaskVariable(options);	
		case Time:
			return new TimeMaskVariable(options);	
		case Date:
			return new DateMaskVariable(options);
		case DateAndTime:
			return new DateAndTimeMaskVariable(options);
		case CDRUniqueId:
			return new CDRUniqueIdMaskVariable(options);
		case CallerIdName:
			return new CallerIdNameMaskVariable(options);
		case CallerIdNumber:
			return new CallerIdNumberMaskVariable(options);
		case SrcExtension:
			return new SrcExtensionMaskVariable(options);
		case DstExtension:
			return new DstExtensionMaskVariable(options);
		}

		return null;
	}

	private enum VariableType {
		Ignore,
		Tenant,
		Tag,
		Time,
		Date,
		DateAndTime,
		CDRUniqueId,
		CallerIdName,
		CallerIdNumber,
		SrcExtension,
		DstExtension
	}

	/**
	 * Inner, non-static variables; options holds the text in parentheses from the mask, or null
	 * when there is none.
	 */
	private abstract class MaskVariable {

		protected String options;

		public abstract String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception;

		public MaskVariable(String options) {
			this.options = options;
		}

	}

	private class IgnoreMaskVariable extends MaskVariable {

		public IgnoreMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) {
			// Ignore and Tag both just echo their option text, or return an empty string when none
			// is given.
			return options != null ? options : "";
		}

	}

	private class TenantMaskVariable extends MaskVariable {

		public TenantMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) {
			return tenantId;
		}

	}

	private class TagMaskVariable extends MaskVariable {

		public TagMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) {
			return options != null ? options : "";
		}

	}

	/**
	 * Shared by the time variables. The option either names a unit (milliseconds, seconds,
	 * minutes), which gives a plain number, or is a SimpleDateFormat pattern.
	 */
	private abstract class TimeBasedMaskVariable extends MaskVariable {

		private static final String MILLISECONDS_OPTION = "milliseconds";
		private static final String SECONDS_OPTION = "seconds";
		private static final String MINUTES_OPTION = "minutes";

		protected SimpleDateFormat formatter;

		public TimeBasedMaskVariable(String options, boolean formatLengthOnly) {
			super(options);
			// A pattern that SimpleDateFormat rejects throws IllegalArgumentException here, during
			// mask parsing.
			if (!(options.equals(MILLISECONDS_OPTION) || options.equals(SECONDS_OPTION) || options.equals(MINUTES_OPTION))) {
				formatter = new SimpleDateFormat(options);
				if (formatLengthOnly) {
					// If we are dealing with a period of time we are less interested
					// of the time zone than the amount of time that happened in the
					// period analised.
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				}
			}
		}

		protected String convertValueToString(long miliseconds) throws InvalidOptionException, ParseException {
			if (formatter == null) {
				if (options.equals(MILLISECONDS_OPTION)) {
					return String.valueOf(miliseconds);
				} else if (options.equals(SECONDS_OPTION)) {
					// Division truncates: 119999 ms gives 119 seconds and 1 minute.
					return String.valueOf(miliseconds / 1000);
				} else if (options.equals(MINUTES_OPTION)) {
					return String.valueOf(miliseconds / 1000 / 60);
				}

				throw new InvalidOptionException("");
			}

			return formatter.format(new Date(miliseconds));		
		}

	}

	private class TimeMaskVariable extends TimeBasedMaskVariable {

		public TimeMaskVariable(String options) {
			super(options, true);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {
			// Elapsed time since local midnight, formatted in GMT so that a pattern shows the
			// duration. At 3 h 5 min after midnight this is 11100000 ms, which HH:mm prints as
			// 03:05 and the minutes unit prints as 185.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long passed = System.currentTimeMillis() - c.getTime().getTime();

			return convertValueToString(passed);
		}

	}

	private class DateMaskVariable extends TimeBasedMaskVariable {

		public DateMaskVariable(String options) {
			super(options, false);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {
			// Epoch milliseconds of today's local midnight, formatted in the default time zone;
			// with the seconds unit it becomes an epoch second count.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			return convertValueToString(c.getTime().getTime());
		}

	}

	private class DateAndTimeMaskVariable extends TimeBasedMaskVariable {

		public DateAndTimeMaskVariable(String options) {
			super(options, false);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {
			// The current instant, so yyyyMMdd-HHmmss gives the local date and time of the call.
			return convertValueToString(System.currentTimeMillis());
		}

	}

	private class CDRUniqueIdMaskVariable extends MaskVariable {

		public CDRUniqueIdMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {
			// When the recording channel was dialed from another channel, the dialing channel's id
			// is used, so a dialed leg takes the id of the channel that dialed it.
			AsteriskChannel soruceAsteriskChannel = null;
			if (recordingAsteriskChannel.getDialingFromChannel() != null) {
				soruceAsteriskChannel = dialingAsteriskChannel;
			} else {
				soruceAsteriskChannel = recordingAsteriskChannel;
			}

			return soruceAsteriskChannel.getChannelId();
		}

	}

	private class CallerIdNameMaskVariable extends MaskVariable {

		public CallerIdNameMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {
			// Caller ID always comes from the dialing segment, whichever side is being recorded.
			String name = dialingCallSegment.getCallerId().getName();
			return name != null ? toFileNameComponent(name) : "";
		}

	}

	private class CallerIdNumberMaskVariable extends MaskVariable {

		public CallerIdNumberMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {
			String number = dialingCallSegment.getCallerId().getNumber();
			return number != null ? toFileNameComponent(number) : "";
		}

	}

	private class SrcExtensionMaskVariable extends MaskVariable {

		public SrcExtensionMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {	
			// The source is the dialing segment when the recorded segment is incoming, and
			// otherwise the recorded segment itself.
			CallSegment sourceCallSegment = recordingCallSegment.isIncoming() ? dialingCallSegment : recordingCallSegment;

			Device device = sourceCallSegment.getDevice();
			if (device != null) {
				Extension extension = device.getExtension();
				if (extension != null) {
					return extension.getExtensionNumber();
				}
			}

			// Without a device extension, the caller ID number is reduced to digits, so +44 12-34
			// becomes 441234 and a null number gives an empty string.
			String number = sourceCallSegment.getCallerId().getNumber();
			number = number != null ? number : "";
			number = number.replaceAll("[^\\d]", "");

			return number;
		}

	}

	private class DstExtensionMaskVariable extends MaskVariable {

		public DstExtensionMaskVariable(String options) {
			super(options);
		}

		@Override
		public String getValue(String tenantId,
				CallSegment recordingCallSegment,
				AsteriskChannel recordingAsteriskChannel,
				CallSegment dialingCallSegment,
				AsteriskChannel dialingAsteriskChannel) throws Exception {	
			// Mirror of the source rule: the recorded segment is the destination when it is
			// incoming, and otherwise the dialing segment is; the same extension-or-digits
			// fallback follows.
			CallSegment destinationCallSegment = recordingCallSegment.isIncoming() ? recordingCallSegment : dialingCallSegment;

			Device device = destinationCallSegment.getDevice();
			if (device != null) {
				Extension extension = device.getExtension();
				if (extension != null) {
					return extension.getExtensionNumber();
				}
			}

			String number = destinationCallSegment.getCallerId().getNumber();
			number = number != null ? number : "";
			number = number.replaceAll("[^\\d]", "");

			return number;
		}

	}

}
