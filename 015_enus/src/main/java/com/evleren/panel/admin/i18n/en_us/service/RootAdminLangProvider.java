package com.evleren.panel.admin.i18n.en_us.service;

/**
 * Marker interface for the root admin language provider.
 * It does not add any methods.
 *
 */
public interface RootAdminLangProvider {

}
