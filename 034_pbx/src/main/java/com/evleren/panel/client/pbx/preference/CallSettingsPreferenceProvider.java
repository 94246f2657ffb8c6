/*
 * Adds one call-settings preference to the display at startup and removes that same instance at
 * shutdown.
 */
package com.evleren.panel.client.pbx.preference;

import com.evleren.panel.lib.client.preferences.BaseClientPreferenceProvider;
import com.evleren.panel.lib.client.preferences.ClientPreferenceCategory;

import org.osgi.service.component.ComponentContext;

public class CallSettingsPreferenceProvider
  extends
    BaseClientPreferenceProvider
  {

  private static final String I18N_KEY_CATEGORY_TITLE =
    "com.evleren.panel.client.pbx.user_menu.call_settings";
  
  public static final ClientPreferenceCategory CALL_SETTINGS_PREFERENCE_CATEGORY;
  
  static {
    // A single shared category instance, returned by CallSettingsPreference.getCategory, whose
    // title is the I18N_KEY_CATEGORY_TITLE key.
    CALL_SETTINGS_PREFERENCE_CATEGORY = new ClientPreferenceCategory() {
      public String getTitleI18nKey() {
        return I18N_KEY_CATEGORY_TITLE;
      }
    };
  }
  
  private CallSettingsPreference pref;
  
  @Override
  public void startup(ComponentContext context) {
    super.startup(context);
    // The instance is kept in pref so that shutdown removes exactly the object that was added
    // here.
    display.addClientPreference(pref = new CallSettingsPreference(rootUI));
  }
  
  @Override
  public void shutdown(ComponentContext context) {
    super.shutdown(context);
    display.removeClientPreference(pref);
    // Dropping the reference after removal lets a later startup register a fresh preference.
    pref = null;
  }
  
}
