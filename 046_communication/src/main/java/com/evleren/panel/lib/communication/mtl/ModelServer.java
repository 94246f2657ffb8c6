/*
 * Declares publishing and withdrawing a model under a string key.
 */
package com.evleren.panel.lib.communication.mtl;

import com.evleren.panel.lib.communication.mtl.api.Model;

public interface ModelServer {

    void publishModel(String key, Model model);

    void unpublishModel(String key, Model model);
}
