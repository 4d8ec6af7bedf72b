/*
 * Runs the event side of a session. doStart builds a MessageProcessor tied to the session state
 * and a TouchDispatcher, and registers it on the application event bus. It then starts the server
 * through GenericTask 23 inside a Single, whose success and error go to the two kinds of
 * SessionCallback. PipelineInitializer later stores the accepted channel and codecs here, and
 * doStop undoes the bus registration and closes that channel.
 */
package app.event;

import app.zenmeren.BaseSession;
import app.handlers.GenericTask;
import app.input.TouchDispatcher;
import app.pc.SessionState;
import quarenia.AudioSender;
import codec.LengthPrefixDecoder;
import codec.LengthPrefixEncoder;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.conn.LorlaNorService;
import app.di.ComponentGraph;
import io.netty.channel.socket.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import io.reactivex.rxjava3.core.Single;

public final class EventSession extends BaseSession {
    public LengthPrefixEncoder encoder;
    public LengthPrefixDecoder decoder;
    public SocketChannel channel;
    public MessageProcessor messageProcessor;

    public EventSession(ComponentGraph graph) {
        super(graph);
    }

    @Override
    public final void doStart(AudioSender sender) {
        SessionState sessionState = state;
        LorlaNorService connectService = this.connectService;
        MessageProcessor processor = new MessageProcessor();
        // Locale.US keeps the day name in English whatever the device locale is.
        processor.dateFormat = new SimpleDateFormat("E, dd MM yyyy HH:mm:ss z", Locale.US);
        processor.calendar = new GregorianCalendar();
        processor.session = sessionState;
        TouchDispatcher dispatcher = new TouchDispatcher(sessionState, connectService);
        processor.hidSender = dispatcher;
        messageProcessor = processor;
        MainApplication.eventBus.register(processor);
        GenericTask task = new GenericTask(23, this);
        Single.create(task).subscribe(
new SessionCallback(this, 0), new SessionCallback(this, 1));
    }

    @Override
    public final void doStop(int reason) {
        MessageProcessor processor = messageProcessor;
        if (processor != null) {
            processor.getClass();
            // Matches the register call in doStart, so the bus stops delivering events to a
            // stopped processor.
            MainApplication.eventBus.unregister(processor);
        }
        SocketChannel socketChannel = channel;
        if (socketChannel != null) {
            socketChannel.close();
            // Clearing the field makes a second doStop skip the close.
            channel = null;
        }
    }

    @Override
    public final String getTag() {
        return "ES07250329";
    }
}
