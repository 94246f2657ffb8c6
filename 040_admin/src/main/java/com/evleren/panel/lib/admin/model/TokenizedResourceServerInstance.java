package com.evleren.panel.lib.admin.model;

/**
 * A resource server instance that also carries a request identifier.
 */
public class TokenizedResourceServerInstance extends ResourceServerInstance {

	private static final long serialVersionUID = 4934245793319965935L;

	private String requestIdentifier;

	public TokenizedResourceServerInstance() {
		super();
	}

	/**
	 * Sets the identifier directly, so no property change fires.
	 */
	public TokenizedResourceServerInstance(String slug, String resourceDirectory, String requestIdentifier) {
		super(slug, resourceDirectory);

		this.requestIdentifier = requestIdentifier;
	}

	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	public void setRequestIdentifier(String requestIdentifier) {
		String oldValue = this.requestIdentifier;
		this.requestIdentifier = requestIdentifier;

		this.getPropertyChangeSupport().firePropertyChange("requestIdentifier", oldValue, requestIdentifier);
	}

}
