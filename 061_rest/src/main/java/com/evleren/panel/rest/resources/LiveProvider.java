/*
 * Binds the live path to a root provider whose sub-resource factories are matched under one fixed
 * component name.
 */
package com.evleren.panel.rest.resources;

import javax.ws.rs.Path;

@Path( "live" )
public class LiveProvider extends RootRestResourceProvider {

  private static final String COMPONENT_NAME = "com.evleren.panel.api.rest.live";

  public LiveProvider() {
      super( COMPONENT_NAME );
  }
}
