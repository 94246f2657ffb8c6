/*
 * Declares how code subscribes to models by key and is told when a keyed model becomes available
 * or goes away.
 */
package com.evleren.panel.lib.communication.mtl;

import com.evleren.panel.lib.communication.mtl.api.Model;

public interface ModelClient {

    void addModelListener(String key, ModelListener listener);

    void removeModelListener(String key, ModelListener modelListener);

    public interface ModelListener {

        void modelAvailable(String key, Model model);

        void modelUnavailable(String key, Model model);
    }
}
