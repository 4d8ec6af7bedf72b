/*
 * Runs one connection session on top of BaseSession. doStart launches a ConnectionLoop thread and
 * a timed key stage, and the event-bus handlers build request chains through RequestTaskFactory
 * when events are posted. doStop closes the channel and empties both queues. Most chains check the
 * inherited running flag and stop once the session ends. PipelineInitializer injects the Netty
 * channel, and StepHandler raises failureCount.
 */
package app.lorlanor.step;

import android.annotation.SuppressLint;

import airplay.step.InfoStep;
import airplay.step.InfoStepState;
import airplay.step.RequestTaskFactory;

import app.bonjour.ConnectResultConsumer;

import app.zenmeren.BaseSession;
import app.zenmeren.CarConnectionController;

import app.cloudconfig.tasks.SetupCallback;

import org.greenrobot.eventbus.Subscribe;

import app.model.IndexedNode;
import app.model.PathBuilder;
import app.model.PhoneModeCommand;
import app.model.IndexedSetNode;
import app.model.ModesChangedEvent;
import app.model.UnhandledEvent;

import app.pc.SessionState;

import app.registry.SchedulerHolder;

import app.util.AppUtils;

import quarenia.AudioSender;

import com.alvanor.lanberex.conn.LorlaNorService;
import com.alvanor.tool.encrypter.CE;

import app.di.ComponentGraph;

import io.netty.channel.Channel;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import org.greenrobot.eventbus.ThreadMode;

import app.tasks.ConnectionLoop;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Scheduler;

public final class ConnectionManager extends BaseSession {

    /**
     * Assigned by PipelineInitializer.initChannel. doStop closes it and sets it to null while
     * holding the instance lock.
     */
    public Channel channel;
    /**
     * Raised by StepHandler's error consumer; once it passes 10, each further error posts -300006.
     */
    public int failureCount = 0;
    public int sequence = 0;
    /**
     * doStop clears both queues in place rather than replacing them, so code holding these
     * references keeps using the same objects.
     */
    public final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
    public final LinkedBlockingQueue receiveQueue = new LinkedBlockingQueue();

    /**
     * state, connectService and manager are inherited fields, each taken from the matching
     * provider in the component graph.
     */
    public ConnectionManager(ComponentGraph graph) {
        super(graph);
        this.state = (SessionState) graph.sessionStateProvider.get();
        this.connectService = (LorlaNorService) graph.serviceProvider.get();
        this.manager = (CarConnectionController) graph.controllerProvider.get();
    }

    @Override
    public final String getTag() {
        return "HTS07201758";
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    @SuppressLint("CheckResult")
    public void onConnectRequested(PathBuilder pathBuilder) {
        if (running.get()) {
            InfoStepState infoStepState = new InfoStepState(this, this.state);
            InfoStep firstInfoStep = new InfoStep(infoStepState);
            Single infoTask = Single.create(firstInfoStep);
            InfoStep secondInfoStep = new InfoStep(infoStepState);
            Single infoChain = infoTask.flatMap(secondInfoStep);
            Single recordChain = infoChain.flatMap(new StepHandler(this, 3));
            Single modesChain = recordChain.flatMap(new StepHandler(this, 2));
            modesChain.flatMap(new StepHandler(this, 1)).subscribe(new ConnectStep(this, 2), new ConnectStep(this, 3));
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSetupRequested(IndexedNode node) {
        NSDictionary request = node.node;
        AppUtils.logDebug("HTS07201758", "SetupStep Http Request start");
        // On success the result goes to SetupCallback; on error it goes to ConnectResultConsumer
        // together with the node's index and label.
        new RequestTaskFactory(this, this.state, 6).createTask(request).subscribe(new SetupCallback(1, this, node.label), new ConnectResultConsumer(node.index, this, node.label));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onHttpRequested(IndexedSetNode event) {
        if (running.get()) {
            NSDictionary params = event.set;
            // On success TearDownStep posts an EventStreamState whose code is event.index.
            new RequestTaskFactory(this, this.state, 7).createTask(params).subscribe(new TearDownStep(event.index), new LogConsumer(1));
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onModesChanged(ModesChangedEvent modesChanged) {
        NSDictionary modes = modesChanged.modes;
        RequestTaskFactory requestTaskFactory = new RequestTaskFactory(this, this.state, 1);
        NSDictionary modesObject = new NSDictionary();
        modesObject.put("params", modes);
        modesObject.put("type", "modesChanged");
        try {
            requestTaskFactory.createTask(BinaryPropertyListWriter.writeToArray(modesObject)).subscribe(new LogConsumer(4), new LogConsumer(5));
        } catch (Throwable error) {
            AppUtils.logThrowable("HTS07201758", error);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStubEvent(UnhandledEvent event) {
        throw null;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestUi(PhoneModeCommand command) {
        RequestTaskFactory requestTaskFactory = new RequestTaskFactory(this, this.state, 1);
        NSDictionary modesObject = new NSDictionary();
        NSDictionary paramsObject = new NSDictionary();
        // The request always carries the fixed url oem:back under params, with type requestUI.
        paramsObject.put("url", "oem:back");
        modesObject.put("params", paramsObject);
        modesObject.put("type", "requestUI");
        byte[] response = null;
        try {
            response = BinaryPropertyListWriter.writeToArray(modesObject);
        } catch (Exception e) {
        }
        requestTaskFactory.createTask(response).subscribe(new androidx.constraintlayout.core.state.LoggingConsumer(2), new androidx.constraintlayout.core.state.LoggingConsumer(3));
    }

    @Override
    public final void doStart(AudioSender audioSender) {
        // The loop thread is started before the key stage, so it runs whether or not that stage
        // succeeds.
        Thread thread = new Thread(new ConnectionLoop(5, this));
        thread.start();
        Single keyRequest;
        // When the session is paused, an empty byte array takes the place of the key exchange, so
        // the later steps of the chain still run.
        if (this.state.paused) {
            keyRequest = Single.just(new byte[0]);
        } else {
            // The first 32 bytes of the native key material become the send key
            byte[] aesKey = CE.f();
            byte[] sendKey = Arrays.copyOfRange(aesKey, 0, 32);
            this.state.sendKey = sendKey;
            Arrays.copyOfRange(aesKey, 32, 64);
            // The send key goes out as a type-0 request. StepHandler id 5 only logs and passes the
            // reply bytes on.
            Single keyTask = new RequestTaskFactory(this, this.state, 0).createTask(this.state.sendKey);
            keyRequest = keyTask.map(new StepHandler(this, 5));
        }
        TimeUnit unit = TimeUnit.SECONDS;
        Scheduler scheduler = SchedulerHolder.primaryScheduler;
        Objects.requireNonNull(unit, "unit is null");
        Objects.requireNonNull(scheduler, "scheduler is null");
        // The whole key stage must finish within 25 seconds on the primary scheduler. Otherwise a
        // timeout error flows through flatMap to ConnectStep 1.
        Single timeout = keyRequest.timeout(25L, unit, scheduler);
        // StepHandler id 4 ignores the key reply and sends the SessionState as a type-5 request;
        // ConnectStep 0 consumes its ButtonMapping result.
        timeout.flatMap(new StepHandler(this, 4)).subscribe(new ConnectStep(this, 0), new ConnectStep(this, 1));
    }

    @Override
    public final void doStop(int errorCode) {
        synchronized (this) {
            // Each cleanup step has its own try block, so a failure while closing the channel
            // still lets both queues be cleared.
            try {
                if (this.channel != null) {
                    this.channel.close();
                    channel = null;
                }
            } catch (Exception e) {
                AppUtils.logThrowableWithTag(e, "HTS07201758");
            }
            try {
                this.receiveQueue.clear();
            } catch (Exception e) {
                AppUtils.logThrowableWithTag(e, "HTS07201758");
            }
            try {
                this.sendQueue.clear();
            } catch (Exception e) {
                AppUtils.logThrowableWithTag(e, "HTS07201758");
            }
        }
    }

    public final int nextSequence() {
        // Returns the value before incrementing it: the first call gives 0, then 1, 2 and so on.
        int current = this.sequence;
        this.sequence = current + 1;
        return current;
    }
}
