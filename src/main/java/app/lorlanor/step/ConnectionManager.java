package app.lorlanor.step;

import android.annotation.SuppressLint;

import airplay.step.InfoStep;
import airplay.step.InfoStepState;
import airplay.step.RequestTaskFactory;

import app.bonjour.ConnectResultConsumer;

import app.zenmeren.BaseSession;
import app.zenmeren.CarConnectionController;

import app.cloudconfig.tasks.SetupCallback;

import app.core2.Subscribe;

import app.model.IndexedNode;
import app.model.PathBuilder;
import app.model.PhoneModeCommand;
import app.model.PhoneStateEvent;
import app.model.SetHolder;
import app.model.UnhandledEvent;

import app.pc.SessionState;

import app.registry.SchedulerHolder;

import app.util.AppUtils;

import quarenia.AudioSender;

import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.CE;

import di.ComponentGraph;

import io.netty.channel.Channel;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import json.JsonCodec;
import json.JsonMap;

import org.greenrobot.eventbus.ThreadMode;

import runner.ConnectionLoop;

import rx.RxMaybe;
import rx.RxScheduler;
import rx.maybe.ChainOperator;
import rx.maybe.TimeoutOperator;
import rx.maybe.WrapperTask;

/**
 * Session that runs the handshake over a Netty channel and answers bus events with requests. Steps
 * read running so they can stop once the session ends.
 */
public final class ConnectionManager extends BaseSession {

    public Channel channel;
    public int failureCount = 0;
    public int sequence = 0;
    public final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
    public final LinkedBlockingQueue receiveQueue = new LinkedBlockingQueue();

    public ConnectionManager(ComponentGraph graph) {
        super(graph);
        this.state = (SessionState) graph.stateProvider.get();
        this.connectService = (LorlaNorService) graph.connectServiceProvider.get();
        this.manager = (CarConnectionController) graph.controllerProvider.get();
    }

    @Override
    public final String getTag() {
        return "HTS07201758";
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    @SuppressLint("CheckResult")
    public void onConnectRequested(PathBuilder pathBuilder) {
        // Two info steps share one InfoStepState. StepHandler steps 3, 2 and 1 then run in that
        // order. Success starts the feed loop through ConnectStep 2, and failure goes to
        // ConnectStep 3.
        if (running.get()) {
            InfoStepState infoStepState = new InfoStepState(this, this.state);
            InfoStep firstInfoStep = new InfoStep(infoStepState);
            WrapperTask infoTask = new WrapperTask(0, firstInfoStep);
            InfoStep secondInfoStep = new InfoStep(infoStepState);
            ChainOperator infoChain = new ChainOperator(infoTask, secondInfoStep, 0);
            ChainOperator recordChain = new ChainOperator(infoChain, new StepHandler(this, 3), 0);
            ChainOperator modesChain = new ChainOperator(recordChain, new StepHandler(this, 2), 0);
            new ChainOperator(modesChain, new StepHandler(this, 1), 0).subscribe(new ConnectStep(this, 2), new ConnectStep(this, 3));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSetupRequested(IndexedNode node) {
        JsonMap request = node.node;
        AppUtils.logDebug("HTS07201758", "SetupStep Http Request start");
        // SetupCallback handles the reply, and ConnectResultConsumer handles the error with the
        // node's index and label.
        new RequestTaskFactory(this, this.state, 6).createTask(request).subscribe(new SetupCallback(1, this, node.label), new ConnectResultConsumer(node.index, this, node.label));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onHttpRequested(PhoneStateEvent event) {
        if (running.get()) {
            JsonMap params = event.params;
            // On success, TearDownStep posts the event's code back on the bus.
            new RequestTaskFactory(this, this.state, 7).createTask(params).subscribe(new TearDownStep(event.code), new androidx.constraintlayout.core.state.b_2(1));
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onModesChanged(SetHolder setHolder) {
        JsonMap setModel = setHolder.set;
        RequestTaskFactory requestTaskFactory = new RequestTaskFactory(this, this.state, 1);
        JsonMap modesObject = new JsonMap();
        modesObject.putObject("params", setModel);
        modesObject.putString("modesChanged", "type");
        try {
            requestTaskFactory.createTask(JsonCodec.encode(modesObject)).subscribe(new androidx.constraintlayout.core.state.b_2(4), new androidx.constraintlayout.core.state.b_2(5));
        } catch (Throwable th) {
            AppUtils.logThrowable("HTS07201758", th);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStubEvent(UnhandledEvent event) {
        throw null;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestUi(PhoneModeCommand command) {
        RequestTaskFactory requestTaskFactory = new RequestTaskFactory(this, this.state, 1);
        JsonMap modesObject = new JsonMap();
        JsonMap paramsObject = new JsonMap();
        paramsObject.putString("oem:back", "url");
        modesObject.putObject("params", paramsObject);
        modesObject.putString("requestUI", "type");
        // Stays null if encoding fails, and the request is then created with a null body.
        byte[] response = null;
        try {
            response = JsonCodec.encode(modesObject);
        } catch (Exception e) {
        }
        requestTaskFactory.createTask(response).subscribe(new androidx.constraintlayout.core.state.b_2(2), new androidx.constraintlayout.core.state.b_2(3));
    }

    @Override
    public final void doStart(AudioSender audioSender) {
        Thread thread = new Thread(new ConnectionLoop(5, this));
        thread.start();
        ChainOperator keyRequest;
        // When paused, the key exchange is skipped.
        if (this.state.paused) {
            keyRequest = null;
        } else {
            // The first 32 bytes of the native key material become the send key
            byte[] aesKey = CE.f();
            byte[] sendKey = Arrays.copyOfRange(aesKey, 0, 32);
            this.state.sendKey = sendKey;
            Arrays.copyOfRange(aesKey, 32, 64);
            // The send key itself is the body of the first request. StepHandler 5 then returns the
            // reply bytes.
            RxMaybe keyTask = new RequestTaskFactory(this, this.state, 0).createTask(this.state.sendKey);
            keyRequest = new ChainOperator(keyTask, new StepHandler(this, 5), 1);
        }
        TimeUnit unit = TimeUnit.SECONDS;
        RxScheduler scheduler = SchedulerHolder.primaryScheduler;
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");
        // The key exchange must finish within 25 seconds on the primary scheduler. Otherwise the
        // error reaches ConnectStep 1, which posts -300009.
        TimeoutOperator timeout = new TimeoutOperator(keyRequest, 25L, unit, scheduler);
        // StepHandler 4 sends the state-carrying request. Its result sets rateIndex and posts
        // EventLocalConfigLoaded.
        new ChainOperator(timeout, new StepHandler(this, 4), 0).subscribe(new ConnectStep(this, 0), new ConnectStep(this, 1));
    }

    @Override
    public final void doStop(int errorCode) {
        // Serialises stops on this session. Each cleanup has its own try, so a failure closing the
        // channel still lets both queues be cleared.
        synchronized (this) {
            try {
                if (this.channel != null) {
                    this.channel.close();
                    // Cleared so a later stop does not close the same channel again.
                    channel = null;
                }
            } catch (Exception e) {
                AppUtils.logThrowableWithTag(e, "HTS07201758");
            }
            try {
                this.receiveQueue.clear();
            } catch (Exception e2) {
                AppUtils.logThrowableWithTag(e2, "HTS07201758");
            }
            try {
                this.sendQueue.clear();
            } catch (Exception e3) {
                AppUtils.logThrowableWithTag(e3, "HTS07201758");
            }
        }
    }

    /**
     * Post-increment, so the first call returns 0, then 1, 2 and so on. Past Integer.MAX_VALUE the
     * value wraps to negative.
     */
    public final int nextSequence() {
        int i = this.sequence;
        this.sequence = i + 1;
        return i;
    }
}
