/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class MeetMeListEvent extends ResponseEvent {
  private static final long serialVersionUID = 1L;
  private String conference;
  private Integer userNumber;
  private String channel;
  private String muted;
  private String talking;

  public MeetMeListEvent() {
    this(MeetMeListEvent.class);
  }

  public MeetMeListEvent(final Object source) {
    super(source);
  }

  public String getConference() {
    return conference;
  }

  public void setConference(final String conference) {
    this.conference = conference;
  }

  public Integer getUserNumber() {
    return userNumber;
  }

  public void setUserNumber(final Integer userNumber) {
    this.userNumber = userNumber;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(final String channel) {
    this.channel = channel;
  }

  public String getMuted() {
    return muted;
  }

  public void setMuted(final String muted) {
    this.muted = muted;
  }

  public String getTalking() {
    return talking;
  }

  public void setTalking(final String talking) {
    this.talking = talking;
  }
}
