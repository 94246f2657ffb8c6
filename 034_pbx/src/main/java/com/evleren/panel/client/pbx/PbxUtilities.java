/*
 * Turns PBX call data into the states, texts and CSS style names shown in the panel UI. The
 * central idea is a ranking: each call segment gets a CallSegmentState, and devices, extensions,
 * containers and users take the highest state found among their parts, compared by enum
 * declaration order. The same ranking picks the "most active" call segment to display. Other
 * helpers map states to style names, build caller-id and statistic strings, and read a user's PBX
 * parameters.
 */
package com.evleren.panel.client.pbx;

import com.vaadin.ui.Component;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelIndexedCollection;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.core.model.UserParameter;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallSegmentContainer;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.DateAndTimeStatistic;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.model.TimeStatistic;
import com.evleren.panel.lib.pbx.model.UserCallSettings;
import com.evleren.panel.lib.vaadin.IVaadinApplication;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PbxUtilities {

	private static final Logger logger = LoggerFactory.getLogger(PbxUtilities.class);

	/**
	 * Each state maps to exactly one of these class names, both in updateStyleNames and in
	 * getStyleName; clearStyle removes all eight, so a new state needs a constant here and an
	 * entry in all three methods.
	 */
	public static final String CLASS_NAME_HOLD = "user-status-color-hold";
	public static final String CLASS_NAME_LINKED = "user-status-color-externalCall";
	public static final String CLASS_NAME_INTERNAL_LINKED = "user-status-color-internalCall";
	public static final String CLASS_NAME_DIALING = "user-status-color-dialing";
	public static final String CLASS_NAME_RINGING = "user-status-color-ringing";
	public static final String CLASS_NAME_QUEUE = "user-status-color-queueCall";
	public static final String CLASS_NAME_UNREGISTERED = "user-status-color-unregistered";
	public static final String CLASS_NAME_NONE = "user-status-color-none";

	/**
	 * Checks run in a fixed order: a linked segment wins over ringing, ringing over dialing,
	 * dialing over an extended segment. For a linked segment, hold is checked before queue, and
	 * queue before the internal test, which needs both sides INTERNAL.
	 */
	public static CallSegmentState getMostActiveState(CallSegment cs) {
		if (cs == null) {
			return CallSegmentState.NONE;
		} else if (cs.getLinkedCallSegment() != null) {
			if (cs.getLinkedCallSegment().isOnHold()) {
				return CallSegmentState.HOLD;
			} else if (cs.getLinkedCallSegment().getLastQueue() != null) {
				return CallSegmentState.QUEUE_CALL;
			} else if (cs.getLinkedCallSegment().getType() == CallSegment.Type.INTERNAL
					&& cs.getType() == CallSegment.Type.INTERNAL) {
				return CallSegmentState.ON_INTERNAL_CALL;
			} else {
				return CallSegmentState.ON_CALL;
			}
		} else if (cs.getDialingFromCallSegment() != null) {
			return CallSegmentState.RINGING;
		} else if (!cs.getDialingToCallSegments().values().isEmpty()) {
			return CallSegmentState.DIALING;
		} else if (cs.getExtendedCallSegment() != null) {
			return CallSegmentState.ON_INTERNAL_CALL;
		} else {
			return CallSegmentState.NONE;
		}
	}

	public static CallSegmentState getMostActiveState(Device d) {
		// An inactive device starts at UNREGISTERED, so with no segments it reports UNREGISTERED;
		// an active device starts at NONE. Example: an active device with a HOLD and a DIALING
		// segment yields DIALING.
		CallSegmentState mostActive = d.isActive() ? CallSegmentState.NONE : CallSegmentState.UNREGISTERED;

		for (CallSegment c : d.getCallSegments().values()) {
			// compareTo on an enum uses declaration order, so "more active" means declared later
			// in CallSegmentState.
			if (getMostActiveState(c).compareTo(mostActive) > 0) {
				mostActive = getMostActiveState(c);
			}
		}

		return mostActive;
	}

	public static CallSegmentState getMostActiveState(CallSegmentContainer con) {
		// The baseline is NONE, so a container never reports UNREGISTERED, even when empty.
		CallSegmentState mostActive = CallSegmentState.NONE;

		for (CallSegment c : con.getCallSegments().values()) {
			if (getMostActiveState(c).compareTo(mostActive) > 0) {
				mostActive = getMostActiveState(c);
			}
		}

		return mostActive;
	}

	public static CallSegmentState getMostActiveState(Set<CallSegmentContainer> callSegementContainers) {
		// An empty set yields UNREGISTERED, while any container lifts the result to at least NONE.
		CallSegmentState mostActive = CallSegmentState.UNREGISTERED;

		for (CallSegmentContainer container : callSegementContainers) {
			if (getMostActiveState(container).compareTo(mostActive) > 0) {
				mostActive = getMostActiveState(container);
			}
		}

		return mostActive;
	}

	public static CallSegmentState getMostActiveState(Extension e) {
		// An extension without devices stays UNREGISTERED; each device contributes its own
		// baseline of NONE or UNREGISTERED.
		CallSegmentState mostActive = CallSegmentState.UNREGISTERED;

		for (Device d : e.getDevices().values()) {
			if (getMostActiveState(d).compareTo(mostActive) > 0) {
				mostActive = getMostActiveState(d);
			}
		}

		return mostActive;
	}

	public static CallSegmentState getMostActiveState(User user) {
		// A user without the extension-collection parameter gets an empty collection from
		// getUserExtensions and so stays UNREGISTERED.
		CallSegmentState mostActive = CallSegmentState.UNREGISTERED;

		for (Extension e : getUserExtensions(user)) {
			if (getMostActiveState(e).compareTo(mostActive) > 0)
				mostActive = getMostActiveState(e);
		}

		return mostActive;
	}

	/**
	 * A segment must rank strictly above the baseline, so on an active device segments in state
	 * NONE are never returned and the result can be null; on ties the first segment in iteration
	 * order is kept.
	 */
	public static CallSegment getMostActiveCallSegment(Device d) {
		CallSegment mostActive = null;
		CallSegmentState mostActiveState = d.isActive() ? CallSegmentState.NONE : CallSegmentState.UNREGISTERED;

		for (CallSegment cs : d.getCallSegments().values()) {
			if (getMostActiveState(cs).compareTo(mostActiveState) > 0) {
				mostActive = cs;
				mostActiveState = getMostActiveState(cs);
			}
		}

		return mostActive;
	}

	public static CallSegment getMostActiveCallSegment(Extension e) {
		CallSegment mostActive = null;
		CallSegmentState mostActiveState = CallSegmentState.UNREGISTERED;

		for (Device d : e.getDevices().values()) {
			CallSegment cs = getMostActiveCallSegment(d);
			// A device with no winning segment gives null here, which getMostActiveState maps to
			// NONE; that still beats the UNREGISTERED baseline, so mostActive can be set back to
			// null before a later device wins.
			CallSegmentState state = getMostActiveState(cs);

			if (state.compareTo(mostActiveState) > 0) {
				mostActive = cs;
				mostActiveState = state;
			}
		}

		return mostActive;
	}

	public static CallSegment getMostActiveCallSegment(User user) {
		CallSegment mostActive = null;
		// The baseline is NONE and null segments are skipped, so the result is only ever a segment
		// ranked above NONE, or null.
		CallSegmentState mostActiveState = CallSegmentState.NONE;

		for (Extension e : getUserExtensions(user)) {
			CallSegment cs = getMostActiveCallSegment(e);

			if (cs != null) {
				CallSegmentState state = getMostActiveState(cs);

				if (state.compareTo(mostActiveState) > 0) {
					mostActive = cs;
					mostActiveState = state;
				}
			}
		}

		return mostActive;
	}

	/**
	 * Clearing first leaves at most one state class on the component; a null state only clears.
	 */
	public static void updateStyleNames(Component c, CallSegmentState state) {

		clearStyle(c);
		if (state == CallSegmentState.ON_CALL) {
			c.addStyleName(CLASS_NAME_LINKED);
		} else if (state == CallSegmentState.DIALING) {
			c.addStyleName(CLASS_NAME_DIALING);
		} else if (state == CallSegmentState.RINGING) {
			c.addStyleName(CLASS_NAME_RINGING);
		} else if (state == CallSegmentState.HOLD) {
			c.addStyleName(CLASS_NAME_HOLD);
		} else if (state == CallSegmentState.UNREGISTERED) {
			c.addStyleName(CLASS_NAME_UNREGISTERED);
		} else if (state == CallSegmentState.NONE) {
			c.addStyleName(CLASS_NAME_NONE);
		} else if (state == CallSegmentState.ON_INTERNAL_CALL) {
			c.addStyleName(CLASS_NAME_INTERNAL_LINKED);
		} else if (state == CallSegmentState.QUEUE_CALL) {
			c.addStyleName((CLASS_NAME_QUEUE));
		}
	}

	/**
	 * A null state matches no branch and returns null.
	 */
	public static String getStyleName(CallSegmentState state) {
		if (state == CallSegmentState.ON_CALL) {
			return CLASS_NAME_LINKED;
		} else if (state == CallSegmentState.DIALING) {
			return CLASS_NAME_DIALING;
		} else if (state == CallSegmentState.RINGING) {
			return CLASS_NAME_RINGING;
		} else if (state == CallSegmentState.HOLD) {
			return CLASS_NAME_HOLD;
		} else if (state == CallSegmentState.UNREGISTERED) {
			return CLASS_NAME_UNREGISTERED;
		} else if (state == CallSegmentState.NONE) {
			return CLASS_NAME_NONE;
		} else if (state == CallSegmentState.ON_INTERNAL_CALL) {
			return CLASS_NAME_INTERNAL_LINKED;
		} else if (state == CallSegmentState.QUEUE_CALL) {
			return CLASS_NAME_QUEUE;
		}
		return null;
	}

	public static void clearStyle(Component c) {
		c.removeStyleName(CLASS_NAME_QUEUE);
		c.removeStyleName(CLASS_NAME_INTERNAL_LINKED);
		c.removeStyleName(CLASS_NAME_DIALING);
		c.removeStyleName(CLASS_NAME_LINKED);
		c.removeStyleName(CLASS_NAME_HOLD);
		c.removeStyleName(CLASS_NAME_RINGING);
		c.removeStyleName(CLASS_NAME_UNREGISTERED);
		c.removeStyleName(CLASS_NAME_NONE);
	}

	/**
	 * The number is appended in guillemets only when it is non-empty. Example: name "Reception"
	 * and number "100" give "Reception «100»", and with no number just "Reception".
	 */
	public static String getCallerIdText(CallSegment cs) {
		String nameText = PbxUtilities.getCallerIdNameText(cs);
		String numberText = PbxUtilities.getCallerIdNumberText(cs);

		return nameText + (numberText != null && !numberText.isEmpty() ? " «" + numberText + "»" : "");
	}

	public static String getCallerIdText(CallerId cid) {
		// Unlike the CallSegment overload, the brackets are always added, so a null caller id
		// gives " «»".
		return PbxUtilities.getCallerIdNameText(cid) + " «" + PbxUtilities.getCallerIdNumberText(cid) + "»";
	}

	public static String getCallerIdNameText(CallerId cid) {
		return cid != null && cid.getName() != null ? cid.getName() : "";
	}

	public static String getCallerIdNumberText(CallerId cid) {
		return cid != null && cid.getNumber() != null ? cid.getNumber() : "";
	}

	/**
	 * The name comes from the bound segment's caller id. If the segment dials several targets, the
	 * dial-to caller id is used instead. Otherwise it falls back to the extended segment's caller
	 * id, and then to "". The number variant below follows the same order.
	 */
	@SuppressWarnings("serial")
	public static String getCallerIdNameText(CallSegment cs) {
		CallSegment boundCallSegment = null;
		try {
			boundCallSegment = getBoundCallSegment(cs);
		} catch (MultiDialException e) {
			return cs.getDialToCallerId().getName();
		}

		if (boundCallSegment != null && boundCallSegment.getCallerId().getName() != null) {
			return boundCallSegment.getCallerId().getName();
		} else if (cs.getExtendedCallSegment() != null && cs.getExtendedCallSegment().getCallerId() != null) {
			return cs.getExtendedCallSegment().getCallerId().getName();
		} else {
			return "";
		}
	}

	@SuppressWarnings("serial")
	public static String getCallerIdNumberText(CallSegment cs) {
		CallSegment boundCallSegment = null;
		try {
			boundCallSegment = getBoundCallSegment(cs);
		} catch (MultiDialException e) {
			return cs.getDialToCallerId().getNumber();
		}

		if (boundCallSegment != null && boundCallSegment.getCallerId().getNumber() != null) {
			return boundCallSegment.getCallerId().getNumber();
		} else if (cs.getExtendedCallSegment() != null && cs.getExtendedCallSegment().getCallerId() != null) {
			return cs.getExtendedCallSegment().getCallerId().getNumber();
		} else {
			return "";
		}
	}

	/**
	 * Precedence is linked segment, then a single dial target, then the segment dialing this one.
	 * More than one dial target throws MultiDialException, because no single counterpart exists.
	 */
	public static CallSegment getBoundCallSegment(CallSegment cs) throws MultiDialException {
		if (cs.getLinkedCallSegment() != null) {
			return cs.getLinkedCallSegment();
		} else if (cs.getDialingToCallSegments().values().size() == 1) {
			return cs.getDialingToCallSegments().iterator().next();
		} else if (cs.getDialingToCallSegments().values().size() > 1) {
			throw new MultiDialException();
		} else if (cs.getDialingFromCallSegment() != null) {
			return cs.getDialingFromCallSegment();
		} else {
			return null;
		}
	}

	/**
	 * These weights rank states independently of the enum order: DIALING 100, RINGING 90, HOLD 80,
	 * ON_CALL 70, ON_INTERNAL_CALL 60, QUEUE_CALL 50, and 0 for NONE and UNREGISTERED. A null
	 * state throws NullPointerException from the switch.
	 */
	public static int getConversationWeight(CallSegmentState callSegmentState) {
		switch (callSegmentState) {
			case HOLD: return 80;
			case QUEUE_CALL: return 50;
			case ON_INTERNAL_CALL: return 60;
			case ON_CALL: return 70;
			case DIALING: return 100;
			case RINGING: return 90;
			default: return 0;
		}
	}

	@SuppressWarnings("rawtypes")
	public static String getStatisticString(IVaadinApplication app, Statistic<?> statistic) {
		if (statistic instanceof PercentageStatistic) {
			PercentageStatistic percentageStatistic = (PercentageStatistic) statistic;
			// The float division keeps the fraction and the cast truncates it. Example: 3 of 4
			// gives 0.75 * 100 = 75, shown as "3/4(75%)". With a zero denominator the division
			// yields NaN or Infinity, which the cast turns into 0 or Integer.MAX_VALUE.
			int percentageInt = (int) (((float) percentageStatistic.getValue().intValue()
					/ percentageStatistic.getDenominator().getValue().intValue()) * 100);

			return percentageStatistic.getValue() + "/" + percentageStatistic.getDenominator().getValue() + "("
					+ percentageInt + "%)";

		} else if (statistic instanceof DateAndTimeStatistic) {
			// This check comes before TimeStatistic, so a statistic that is both is shown as a
			// date. A value of 0 gives an empty string, and other values are passed to
			// DateFormat.format as a Number, which treats them as milliseconds since the epoch.
			DateAndTimeStatistic timeStatistic = (DateAndTimeStatistic) statistic;
			if (timeStatistic.getValue().longValue() == 0L)
				return "";
			return DateFormat
					.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getBrowserLocale())
					.format(timeStatistic.getValue());
		} else if (statistic instanceof TimeStatistic) {
			TimeStatistic timeStatistic = (TimeStatistic) statistic;
			// The value is split as milliseconds, and hours do not wrap at 24. Example: 3,723,000
			// gives 1 hour, remainder 123,000, then 2 minutes and 3 seconds, shown as "01:02:03".
			long hours = timeStatistic.getValue() / (60 * 60 * 1000);
			long remainder = timeStatistic.getValue() % (60 * 60 * 1000);
			long minutes = remainder / (60 * 1000);
			long seconds = remainder % (60 * 1000) / 1000;

			String disHour = (hours < 10 ? "0" : "") + hours;
			String disMinu = (minutes < 10 ? "0" : "") + minutes;
			String disSec = (seconds < 10 ? "0" : "") + seconds;

			return disHour + ":" + disMinu + ":" + disSec;
		} else {
			return String.valueOf(statistic.getValue());
		}
	}

	public static UserCallSettings getUserCallSettings(User user) {
		UserParameter liveParam = user.getParameters()
				.get("key", "com.evleren.panel.pbx.user.param.call_settings");

		// The call-settings parameter must exist; without it liveParam is null and this throws
		// NullPointerException.
		return (UserCallSettings) liveParam.getValue();
	}

	public static Extension findDefaultExtension(User user) {
		UserParameter param = user.getParameters().get("key",
				"com.evleren.panel.pbx.user.param.default_ext");
		// An explicit default-extension parameter wins. Otherwise the first extension in the
		// collection's iteration order is used, and null is returned only after a warning.
		if (param != null) {
			return (Extension) param.getValue();
		} else {
			param = user.getParameters().get("key",
					"com.evleren.panel.pbx.user.param.ext_collection");

			if (param != null) {
				@SuppressWarnings("unchecked")
				ModelIndexedCollection<Extension> extensions = (ModelIndexedCollection<Extension>) param.getValue();
				Iterator<Extension> iterator = extensions.iterator();

				if (iterator.hasNext()) {
					return iterator.next();
				}
			}

			logger.warn("User has no extensions configured, couldn't find a default one: [user={}]", user);
		}
		return null;
	}

	public static IndexedCollection<Extension> getUserExtensions(User user) {
		UserParameter param = user.getParameters().get("key",
				"com.evleren.panel.pbx.user.param.ext_collection");

		if (param != null) {
			ModelIndexedCollection<Extension> exts = (ModelIndexedCollection<Extension>) param.getValue();
			return exts.getElements();
		} else {
			// A missing parameter yields a fresh empty collection, so callers can iterate without
			// a null check.
			return new BaseIndexedCollection<Extension>(Extension.class);
		}
	}

	public static ModelIndexedCollection<Extension> getUserExtensionsInModelIndexedCollection(User user) {
		UserParameter param = user.getParameters().get("key",
				"com.evleren.panel.pbx.user.param.ext_collection");

		if (param != null) {
			return (ModelIndexedCollection<Extension>) param.getValue();
		} else {
			// As above, a missing parameter gives an empty collection, wrapped to match the return
			// type.
			return new ModelIndexedCollection<Extension>(new BaseIndexedCollection<Extension>(Extension.class));
		}
	}

	/**
	 * Hours appear only when non-zero, and are not limited to 24. Example: 3725 gives 5 seconds, 2
	 * minutes and 1 hour, shown as "01:02:05", while 125 gives "02:05".
	 */
	public static String formatTime(long seconds) {
		long sec = seconds % 60;
		long min = seconds / 60 % 60;
		long hour = seconds / 3600;

		String strSec = null;
		if (sec < 10)
			strSec = "0" + sec;
		else
			strSec = "" + sec;

		String strMin = null;
		if (min < 10)
			strMin = "0" + min + ":";
		else
			strMin = min + ":";

		String strHr = null;
		if (hour == 0) {
			strHr = "";
		} else if (hour < 10) {
			strHr = "0" + hour + ":";
		} else {
			strHr = hour + ":";
		}

		return strHr + strMin + strSec;
	}

	/**
	 * Checks if a given extension is registered or has a voicemail box.
	 * 
	 * @param extension the given extension
	 * @return true if is registered or has voice mail box, false otherwise
	 */
	public static boolean isExtensionRegisteredOrHasVoicemail(Extension extension) {
		// Any active device returns true at once; with no devices, or only inactive ones, the
		// voicemail box decides.
		for (Device d : extension.getDevices()) {
			if (d.isActive()) {
				return true;
			}
		}

		if (extension.getVoiceMailBox() == null) {
			return false;
		}

		return true;
	}

	/**
	 * Declaration order is the activity ranking that every getMostActive method relies on through
	 * compareTo, so reordering these constants changes every aggregated state and the segment
	 * picked for display.
	 */
	public static enum CallSegmentState implements Comparable<CallSegmentState> {
		UNREGISTERED,
		NONE,
		HOLD,
		QUEUE_CALL,
		ON_INTERNAL_CALL,
		ON_CALL,
		DIALING,
		RINGING;

		private CallSegmentState() {
		}
	}
}
