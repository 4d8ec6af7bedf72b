/*
 * Plain fields read by ComponentProvider.create on a part's first get(), so each must be set
 * before that part is first asked for.
 */
package app.di;

import app.pc.SessionState;
import app.zenmeren.CarConnectionController;
import com.alvanor.lanberex.conn.LorlaNorService;

/**
 * What one connection's graph is built from: the controller, the service and the session state,
 * and the graph the providers hand to the sessions they create.
 */
public final class GraphBuilder {
    public CarConnectionController controller;
    public LorlaNorService service;
    public SessionState sessionState;
    public ComponentGraph graph;
}
