/*
 * Reply to a token URL request, holding a permitted flag passed to PermissibleReply plus the URL
 * string, or else the exception that caused the failure.
 */
package com.evleren.panel.lib.pbx.request.voicemail;

import com.evleren.panel.lib.core.request.PermissibleReply;

public class VoicemailTokenURLReply extends PermissibleReply
{

    private static final long serialVersionUID = 1L;

    private String tokenURL;

    public VoicemailTokenURLReply()
    {
    }

    public VoicemailTokenURLReply(boolean permitted, String tokenURL)
    {
        super(permitted);

        this.tokenURL = tokenURL;
    }

    /**
     * This path leaves tokenURL null.
     */
    public VoicemailTokenURLReply(Exception cause)
    {
        super(cause);
    }

    public String getTokenURL()
    {
        return tokenURL;
    }

    public void setTokenURL(String tokenURL)
    {
        this.tokenURL = tokenURL;
    }

}
