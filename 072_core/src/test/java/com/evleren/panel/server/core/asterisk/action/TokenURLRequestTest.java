/*
 * Checks that recording and voicemail token URL requests give a link only to a user the permission
 * service allows. The core model holds an owner and another user, and the PBX holds extension 100.
 * Futures complete at once with an empty reply, and only the owner passes permission checks. Each
 * test writes the driver's private maps by reflection, asks as the other user and expects a
 * refusal with no URL, then asks as the owner and expects a URL under the model's base address.
 */
package com.evleren.panel.server.core.asterisk.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.lib.asterisk.model.recording.AsteriskRecordingModel;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMail;
import com.evleren.panel.lib.asterisk.model.voicemail.AsteriskVoiceMailModel;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.core.model.CoreServerModel;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.model.VoiceMail;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLRequest;
import com.evleren.panel.lib.pbx.request.voicemail.VoicemailTokenURLReply;
import com.evleren.panel.lib.pbx.request.voicemail.VoicemailTokenURLRequest;
import com.evleren.panel.server.core.api.framework.permission.CoreServerPermissionService;
import com.evleren.panel.server.core.asterisk.AsteriskManager;
import com.evleren.panel.server.core.asterisk.StartedAsteriskManager;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenURLRequestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so these fields start fresh every
     * time.
     */
    private final Map<Class<?>, Object> answers = new HashMap<>();
    private final PBXModel pbx = new PBXModel();
    private final User owner = new User("owner");
    private final User other = new User("other");
    private AsteriskManager manager;

    @Before
    public void startup() throws Exception {
        CoreServerModel core = new CoreServerModel();
        core.addUser(owner);
        core.addUser(other);
        // The extension number "100" matches the recording's source extension, while its
        // destination "555" has no extension.
        pbx.addExtension(new Extension("ext100", "100"));
        answers.put(CoreServerModel.class, core);
        answers.put(PBXModel.class, pbx);
        // The file servlet takes every token it is sent.
        answers.put(Future.class, CompletableFuture.completedFuture(new Reply()));
        // Only the owner may listen.
        answers.put(CoreServerPermissionService.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CoreServerPermissionService.class }, (proxy, method, args) -> method.getName().equals("can") && args[0] == owner));
        manager = StartedAsteriskManager.start(folder.newFolder("config"), answers);
    }

    @After
    public void shutdown() {
        manager.shutdown();
    }

    @Test
    public void aRecordingLinkGoesOnlyToAUserAllowedToListenToOneOfItsEnds() throws Exception {
        Recording recording = new Recording();
        recording.setpKey("agentrec.wav");
        recording.setAgentIdentifier("agent");
        recording.setSrcExtension("100");
        recording.setDstExtension("555");
        // The recording is added after start. Because the proxies read answers on every call, a
        // service method that returns a Recording now hands back this one.
        answers.put(Recording.class, recording);
        // The model is keyed by "agent", the same agent identifier the recording carries, so the
        // driver can find the recording's base URL.
        StartedAsteriskManager.put(manager.getAsteriskDriver().getRecordingDriver(), "asteriskRecordingModels", "agent",
                new AsteriskRecordingModel("agent", "/rec", ".*", "host", "wav", "http://host/rec/"));
        RecordingActionHandler handler = new RecordingActionHandler(manager.getAsteriskDriver());

        RecordingTokenURLReply refused = (RecordingTokenURLReply) handler.handle(new RecordingTokenURLRequest(other, recording));
        assertFalse(refused.isAllowed());
        assertNull(refused.getTokenURL());
        assertTrue(((RecordingTokenURLReply) handler.handle(new RecordingTokenURLRequest(owner, recording))).getTokenURL().startsWith("http://host/rec/"));
    }

    @Test
    public void aVoicemailLinkGoesOnlyToAUserAllowedToListen() throws Exception {
        VoiceMail voicemail = new VoiceMail();
        pbx.addVoiceMail(voicemail);
        StartedAsteriskManager.put(manager.getAsteriskDriver().getVoiceMailDriver(), "voiceMailToAsteriskVoiceMailMap", voicemail,
                new AsteriskVoiceMail(null, "msg0000", "agent", "/vm/msg0000.txt", "", "", 0, 0));
        StartedAsteriskManager.put(manager.getAsteriskDriver().getVoiceMailDriver(), "asteriskVoiceMailModels", "agent",
                new AsteriskVoiceMailModel("agent", "host", "wav", "http://host/vm/"));
        VoiceMailActionHandler handler = new VoiceMailActionHandler(manager.getAsteriskDriver());

        VoicemailTokenURLReply refused = (VoicemailTokenURLReply) handler.handle(new VoicemailTokenURLRequest(other, voicemail));
        assertFalse(refused.isAllowed());
        assertNull(refused.getTokenURL());
        assertTrue(((VoicemailTokenURLReply) handler.handle(new VoicemailTokenURLRequest(owner, voicemail))).getTokenURL().startsWith("http://host/vm/"));
    }
}
