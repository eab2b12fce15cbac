/*
 * Declares two operations on a Query, the second also given a target View.
 */
package org.calsalix.gui;

import org.calsalix.query.Query;

public interface QueryManager {

    public void getQueryData(Query query);

    public void getQueryResults(Query query, View view);
}
