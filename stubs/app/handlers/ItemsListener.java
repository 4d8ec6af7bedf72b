package app.handlers;

import java.util.List;

/** Stand-in for the Material internal listener GenericTask kind 0 plays (library not identified). */
public interface ItemsListener {
    void onItemsChanged(List items);
}
