/*
 * Declares no members, so implementing it only tags a type, as LangProvider does.
 */
package com.evleren.panel.client.i18n.en_us.service;

public interface RootClientLangProvider {
}
