/*
 * An abstract View that holds a Query and, as an Observer, must define how it reacts to update
 * notifications.
 */
package org.calsalix.gui;

import java.util.Observable;
import java.util.Observer;

import org.calsalix.query.Query;

public abstract class QueryView extends View implements Observer {

    protected Query myQuery;

    public Query getQuery() {
        return myQuery;
    }

    public abstract void update(Observable o, Object arg);
}
