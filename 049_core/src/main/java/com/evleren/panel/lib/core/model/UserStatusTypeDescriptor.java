/*
 * Names a status type with an i18n key and a sort order. The fields are public and have no
 * setters, so direct writes to them fire no property change events. The only constructor takes all
 * three values.
 */
package com.evleren.panel.lib.core.model;

import com.evleren.panel.lib.communication.mtl.api.IndexedCollection;
import com.evleren.panel.lib.communication.mtl.api.ModelObject;

public class UserStatusTypeDescriptor extends ModelObject
{
  private static final long serialVersionUID = 1L;

  @IndexedCollection.Indexed(true)
  public String            identifier;

  public String            i18nKey;

  public int               sortOrder;

  public UserStatusTypeDescriptor(final String identifier, final String i18nKey, final int sortOrder)
  {
    this.identifier = identifier;
    this.i18nKey = i18nKey;
    this.sortOrder = sortOrder;
  }

  public String getIdentifier()
  {
    return identifier;
  }

  public String getI18nKey()
  {
    return i18nKey;
  }

  public int getSortOrder()
  {
    return sortOrder;
  }
}
