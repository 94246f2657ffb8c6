/*
 * Stand-in for a class of the modified asterisk-java that the core was built against and that
 * no published asterisk-java release holds. Written from its callers in the project.
 */
package org.asteriskjava.manager.event;

public class AttendedTransferEvent extends ManagerEvent {
  private static final long serialVersionUID = 1L;
  private String destApp;
  private String secondTransfererExten;
  private String secondTransfererUniqueid;
  private String transfereeUniqueid;

  public AttendedTransferEvent() {
    this(AttendedTransferEvent.class);
  }

  public AttendedTransferEvent(final Object source) {
    super(source);
  }

  public String getDestApp() {
    return destApp;
  }

  public void setDestApp(final String destApp) {
    this.destApp = destApp;
  }

  public String getSecondTransfererExten() {
    return secondTransfererExten;
  }

  public void setSecondTransfererExten(final String secondTransfererExten) {
    this.secondTransfererExten = secondTransfererExten;
  }

  public String getSecondTransfererUniqueid() {
    return secondTransfererUniqueid;
  }

  public void setSecondTransfererUniqueid(final String secondTransfererUniqueid) {
    this.secondTransfererUniqueid = secondTransfererUniqueid;
  }

  public String getTransfereeUniqueid() {
    return transfereeUniqueid;
  }

  public void setTransfereeUniqueid(final String transfereeUniqueid) {
    this.transfereeUniqueid = transfereeUniqueid;
  }
}
