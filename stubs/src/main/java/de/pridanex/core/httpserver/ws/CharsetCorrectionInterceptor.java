package de.pridanex.core.httpserver.ws;

import java.nio.charset.Charset;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/** Stand-in for the host's interceptor that reads incoming messages in a fixed charset. */
public class CharsetCorrectionInterceptor extends AbstractPhaseInterceptor<Message> {

    private final Charset charset;

    public CharsetCorrectionInterceptor(Charset charset) {
        super(Phase.RECEIVE);
        this.charset = charset;
    }

    @Override
    public void handleMessage(Message message) {
        message.put(Message.ENCODING, charset.name());
    }
}
