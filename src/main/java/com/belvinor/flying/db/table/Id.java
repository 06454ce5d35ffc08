/*
 * Marker subclass of Property that adds no fields or behaviour.
 */
package com.belvinor.flying.db.table;

public class Id extends Property  {
}
