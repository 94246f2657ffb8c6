/*
 * Client-side helpers for the PBX panel. They reduce the call segments of a segment, device,
 * container, extension or user to one ranked CallSegmentState and turn that state into a CSS style
 * class. They also build caller-id and statistic display text. Every state lookup climbs the same
 * ladder: a user's extensions, each extension's devices, each device's call segments, and finally
 * the single-segment rule, keeping the highest-ranked result at each level. The caller-id helpers
 * rely on getBoundCallSegment to find the segment on the other side of a call.
 */
package com.evleren.panel.client.pbx;

import com.vaadin.ui.Component;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.PbxUtilities;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.CallSegmentContainer;
import com.evleren.panel.lib.pbx.model.CallerId;
import com.evleren.panel.lib.pbx.model.DateAndTimeStatistic;
import com.evleren.panel.lib.pbx.model.Device;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.ExtensionGroup;
import com.evleren.panel.lib.pbx.model.PercentageStatistic;
import com.evleren.panel.lib.pbx.model.Statistic;
import com.evleren.panel.lib.pbx.model.TimeStatistic;
import com.evleren.panel.lib.vaadin.IVaadinApplication;

import java.text.DateFormat;
import java.util.Set;

/**
 * All members are static and no instance state is kept. The User overloads call getUserExtensions,
 * which is not declared here and so comes from PbxUtilities.
 */
public class ClientPbxUtilities extends PbxUtilities {

    /**
     * One CSS class per CallSegmentState. getStyleName maps to them, updateStyleNames applies
     * them, and clearStyle removes all eight, so a new state needs its class added in all three
     * places.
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
     * This enumeration represents the state of the user number representation,
     * ordered from least to most active.
     */
    public enum CallSegmentState {

        /**
         * Declaration order is the ranking: every getMostActiveState and getMostActiveCallSegment
         * loop compares with compareTo, which uses the ordinal, so reordering these constants
         * changes which state wins.
         */
        UNREGISTERED, NONE,
        HOLD, QUEUE_CALL, ON_INTERNAL_CALL,
        ON_CALL, DIALING, RINGING;

    };

    /**
     * Derives a single segment's state from its links in a fixed precedence: a linked partner
     * first, then an incoming dial, then outgoing dials, then an extended segment, otherwise NONE.
     */
    public static CallSegmentState getMostActiveState(CallSegment cs) {
        // A null segment counts as idle, which lets getMostActiveCallSegment(Extension) rank the
        // null returned by a device with no winning segment.
        if (cs == null) {
            return CallSegmentState.NONE;
        }

        // With a partner present, hold outranks queue, which outranks the internal check. So a
        // held queue call still reports HOLD, even though HOLD ranks below QUEUE_CALL in the enum.
        if (cs.getLinkedCallSegment() != null) {
            if (cs.getLinkedCallSegment().isOnHold()) {
                return CallSegmentState.HOLD;
            } else if (cs.getLinkedCallSegment().getLastQueue() != null) {
                return CallSegmentState.QUEUE_CALL;
            } else if (cs.getLinkedCallSegment().getType() == CallSegment.Type.INTERNAL && cs.getType() == CallSegment.Type.INTERNAL) {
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
        // An inactive device starts at UNREGISTERED and an active one at NONE. A device with no
        // segments therefore reports its registration, and any segment can only raise the result.
        CallSegmentState mostActive = d.isActive() ? CallSegmentState.NONE : CallSegmentState.UNREGISTERED;

        for (CallSegment c : d.getCallSegments().values()) {
            if (getMostActiveState(c).compareTo(mostActive) > 0) {
                mostActive = getMostActiveState(c);
            }
        }

        return mostActive;
    }

    public static CallSegmentState getMostActiveState(CallSegmentContainer con) {
        // Unlike the device overload, a container starts at NONE, so an empty container reports
        // NONE, not UNREGISTERED.
        CallSegmentState mostActive = CallSegmentState.NONE;

        for (CallSegment c : con.getCallSegments().values()) {
            if (getMostActiveState(c).compareTo(mostActive) > 0) {
                mostActive = getMostActiveState(c);
            }
        }

        return mostActive;
    }

    public static CallSegmentState getMostActiveState(Set<CallSegmentContainer> callSegementContainers) {
        // Starts at UNREGISTERED, so only an empty set yields UNREGISTERED. Any container returns
        // at least NONE and wins the first comparison.
        CallSegmentState mostActive = CallSegmentState.UNREGISTERED;

        for (CallSegmentContainer container : callSegementContainers) {
            if (getMostActiveState(container).compareTo(mostActive) > 0) {
                mostActive = getMostActiveState(container);
            }
        }

        return mostActive;
    }

    public static CallSegmentState getMostActiveState(Extension e) {
        // An extension without devices stays UNREGISTERED. One active idle device lifts it to
        // NONE, and one inactive device leaves it UNREGISTERED.
        CallSegmentState mostActive = CallSegmentState.UNREGISTERED;

        for (Device d : e.getDevices().values()) {
            if (getMostActiveState(d).compareTo(mostActive) > 0) {
                mostActive = getMostActiveState(d);
            }
        }

        return mostActive;

    }

    public static CallSegmentState getMostActiveState(User user) {
        CallSegmentState mostActive = CallSegmentState.UNREGISTERED;

        // Takes the highest state over all extensions from getUserExtensions. A user with none
        // reports UNREGISTERED.
        for (Extension e : getUserExtensions(user)) {
            if (getMostActiveState(e).compareTo(mostActive) > 0) {
                mostActive = getMostActiveState(e);
            }
        }

        return mostActive;
    }

    public static CallSegment getMostActiveCallSegment(Device d) {
        CallSegment mostActive = null;
        // Only a segment ranking strictly above the starting state replaces it, and ties keep the
        // first one found. For an active device, this returns null unless some segment is above
        // NONE.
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
            // cs may be null here, and getMostActiveState(null) gives NONE. Because NONE beats the
            // UNREGISTERED start, the result can stay null even after an update.
            CallSegment cs = getMostActiveCallSegment(d);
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
        // Starting at NONE and skipping null results means a segment is returned only if its state
        // is above NONE. Otherwise the result is null.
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
     * This method updates the component's style name, so that the formatting
     * represents the current state of the user.
     *
     * @param c The component, for which the style has to be updated
     * @param state The new state of the user
     */
    public static void updateStyleNames(Component c, CallSegmentState state) {
        // Clearing first keeps at most one status class on the component. Without it, the classes
        // from earlier states would pile up.
        ClientPbxUtilities.clearStyle(c);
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
            c.addStyleName(CLASS_NAME_QUEUE);
        }
    }

    /**
     * All eight states have a branch, so null is returned only for a null state.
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
        } else {
            return null;
        }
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

    public static String getCallerIdText(CallSegment cs) {
        String nameText = getCallerIdNameText(cs);
        String numberText = getCallerIdNumberText(cs);
        // The number is added in guillemets only when non-empty, for example name "Reception" and
        // number "123" give "Reception «123»". An empty number leaves just "Reception".
        return nameText + (numberText == null || numberText.isEmpty() ? "" : " \u00ab" + numberText + "\u00bb");
    }

    public static String getCallerIdText(CallerId cid) {
        String nameText = getCallerIdNameText(cid);
        String numberText = getCallerIdNumberText(cid);
        // Unlike the CallSegment overload, the guillemets are always added. A null cid or empty
        // number therefore still yields the brackets, for example " «»" for null.
        return nameText + " \u00ab" + numberText + "\u00bb";
    }

    public static String getCallerIdNameText(CallerId cid) {
        return cid == null || cid.getName() == null ? "" : cid.getName();
    }

    public static String getCallerIdNumberText(CallerId cid) {
        return cid == null || cid.getNumber() == null ? "" : cid.getNumber();
    }

    public static String getCallerIdNameText(CallSegment cs) {
        CallSegment boundCallSegment = null;

        try {
            // When several segments are being dialed there is no single partner, so the name is
            // taken from the dial-to caller id instead.
            boundCallSegment = getBoundCallSegment(cs);
        } catch (MultiDialException e) {
            return cs.getDialToCallerId().getName();
        }

        // Tries the bound partner's caller-id name first, then the extended segment's. When
        // neither applies it falls back to an empty string.
        if (boundCallSegment != null && boundCallSegment.getCallerId().getName() != null) {
            return boundCallSegment.getCallerId().getName();
        }

        if (cs.getExtendedCallSegment() != null && cs.getExtendedCallSegment().getCallerId() != null) {
            return cs.getExtendedCallSegment().getCallerId().getName();
        }

        return "";
    }

    public static String getCallerIdNumberText(CallSegment cs) {
        CallSegment boundCallSegment = null;

        try {
            // Mirrors getCallerIdNameText: the dial-to number when several are dialed, then the
            // bound partner, then the extended segment, then "".
            boundCallSegment = getBoundCallSegment(cs);
        } catch (MultiDialException e) {
            return cs.getDialToCallerId().getNumber();
        }

        if (boundCallSegment != null && boundCallSegment.getCallerId().getNumber() != null) {
            return boundCallSegment.getCallerId().getNumber();
        }

        if (cs.getExtendedCallSegment() != null && cs.getExtendedCallSegment().getCallerId() != null) {
            return cs.getExtendedCallSegment().getCallerId().getNumber();
        }

        return "";
    }

    public static CallSegment getBoundCallSegment(CallSegment cs) throws MultiDialException {
        if (cs.getLinkedCallSegment() != null) {
            return cs.getLinkedCallSegment();
        }

        // Exactly one outgoing dial is bound. More than one throws MultiDialException, so an
        // incoming dial is considered only when nothing is being dialed out.
        if (cs.getDialingToCallSegments().values().size() == 1) {
            return cs.getDialingToCallSegments().iterator().next();
        } else if (cs.getDialingToCallSegments().values().size() > 1) {
            throw new MultiDialException();
        }

        if (cs.getDialingFromCallSegment() != null) {
            return cs.getDialingFromCallSegment();
        }

        return null;
    }

    public static int getConversationWeight(CallSegmentState callSegmentState) {
        // These weights order states differently from the enum: DIALING 100, RINGING 90, HOLD 80,
        // ON_CALL 70, ON_INTERNAL_CALL 60, QUEUE_CALL 50. UNREGISTERED and NONE keep the initial
        // 0.
        int result = 0;

        switch (callSegmentState) {
            case HOLD:
                result = 80;
                break;
            case QUEUE_CALL:
                result = 50;
                break;
            case ON_INTERNAL_CALL:
                result = 60;
                break;
            case ON_CALL:
                result = 70;
                break;
            case DIALING:
                result = 100;
                break;
            case RINGING:
                result = 90;
                break;
        }

        return result;
    }

    public static String getStatisticString(ClientRootUI app, Statistic<?> statistic) {
        String result = null;

        if (statistic instanceof PercentageStatistic) {
            PercentageStatistic percentageStatistic = (PercentageStatistic) statistic;
            // The division is done in float and truncated by the int cast. For example, 3 of 8
            // gives 0.375, then 37, then "3/8 (37%)". A zero denominator gives NaN or infinity
            // rather than an ArithmeticException.
            float value = ((float) percentageStatistic.getValue()) / percentageStatistic.getDenominator().getValue();
            int intPercentageValue = (int) (value * 100);
            result = percentageStatistic.getValue() + "/" + percentageStatistic.getDenominator().getValue() + " (" + intPercentageValue + "%)";
        } else if (statistic instanceof DateAndTimeStatistic) {
            DateAndTimeStatistic timeStatistic = (DateAndTimeStatistic) statistic;

            // A zero timestamp means no value and is shown as an empty string, not as the epoch
            // date.
            if (timeStatistic.getValue().longValue() == 0) {
                return "";
            }

            // DateFormat.format accepts a Number as epoch milliseconds and uses the locale of the
            // current request with medium date and time styles.
            result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getRequest().getLocale()).format(timeStatistic.getValue());
        } else if (statistic instanceof TimeStatistic) {
            TimeStatistic timeStatistic = (TimeStatistic) statistic;

            // value is in milliseconds
            long hour = timeStatistic.getValue() / (1000L * 60L * 60L);
            // Hours are not wrapped at 24 and each field is zero-padded to two digits. For
            // example, 3,725,000 ms gives 1 h, 2 min and 5 s, formatted as "01:02:05".
            long minute = (timeStatistic.getValue() % (1000L * 60L * 60L)) / (1000L * 60L);
            long second = ((timeStatistic.getValue() % (1000L * 60L * 60L)) % (1000L * 60L)) / 1000L;

            String disHour = (hour < 10 ? "0" : "") + hour;
            String disMinu = (minute < 10 ? "0" : "") + minute;
            String disSec = (second < 10 ? "0" : "") + second;

            result = disHour + ":" + disMinu + ":" + disSec;
        } else {
            result = String.valueOf(statistic.getValue());
        }

        return result;
    }

    public static String getStatisticStringForOverview(IVaadinApplication app, Statistic<?> statistic) {
        String result = null;

        if (statistic instanceof PercentageStatistic) {
            PercentageStatistic percentageStatistic = (PercentageStatistic) statistic;
            // Same computation as getStatisticString, but only the truncated percentage is kept,
            // for example 3 of 8 gives "37%".
            float value = ((float) percentageStatistic.getValue()) / percentageStatistic.getDenominator().getValue();
            int intPercentageValue = (int) (value * 100);
            result = intPercentageValue + "%";
        } else if (statistic instanceof DateAndTimeStatistic) {
            DateAndTimeStatistic timeStatistic = (DateAndTimeStatistic) statistic;

            if (timeStatistic.getValue().longValue() == 0) {
                return "";
            }

            result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getRequest().getLocale()).format(timeStatistic.getValue());
        } else if (statistic instanceof TimeStatistic) {
            TimeStatistic timeStatistic = (TimeStatistic) statistic;

            // value is in milliseconds
            long hour = timeStatistic.getValue() / (1000L * 60L * 60L);
            // Same millisecond split and padding as getStatisticString.
            long minute = (timeStatistic.getValue() % (1000L * 60L * 60L)) / (1000L * 60L);
            long second = ((timeStatistic.getValue() % (1000L * 60L * 60L)) % (1000L * 60L)) / 1000L;

            String disHour = (hour < 10 ? "0" : "") + hour;
            String disMinu = (minute < 10 ? "0" : "") + minute;
            String disSec = (second < 10 ? "0" : "") + second;

            result = disHour + ":" + disMinu + ":" + disSec;
        } else {
            result = String.valueOf(statistic.getValue());
        }

        return result;
    }

    public static String formatTime(long timeInSeconds) {
        // Input is in seconds, not milliseconds. For example, 3725 gives "01:02:05", while 125
        // gives "02:05" because a zero hour is omitted entirely.
        long sec = timeInSeconds % 60;
        long min = (timeInSeconds / (60)) % 60;
        long hour = timeInSeconds / (60 * 60);

        String strSec = null;
        String strMin = null;
        String strHr = null;
        if (sec < 10) {
            strSec = "0" + sec;
        } else {
            strSec = sec + "";
        }

        if (min < 10) {
            strMin = "0" + min + ":";
        } else {
            strMin = min + ":";
        }

        if (hour == 0) {
            strHr = "";
        } else if (hour < 10) {
            strHr = "0" + hour + ":";
        } else {
            strHr = hour + ":";
        }
        return strHr + strMin + strSec;
    }

    public static boolean isExtensionRegisteredOrHasVoicemail(Extension extension) {
        // Any single active device is enough. Only when no device is active does the result depend
        // on whether a voicemail box is set.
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

    public static String getTranslatedExtensionGroupName(ClientRootUI rootUI, ExtensionGroup group) {
        // Spaces in the display name become underscores in the key, so "Sales Team" uses the key
        // suffix "Sales_Team". The raw display name is passed as the second argument.
        return rootUI.__("com.evleren.panel.client.pbx.extensionGroup.displayName." + group.getDisplayName().replace(" ", "_"), group.getDisplayName());
    }
}
