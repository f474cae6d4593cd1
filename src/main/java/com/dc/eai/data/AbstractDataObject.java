/*
 * Base for SDO data objects that answer getType from the object returned by getDataObject.
 */
package com.dc.eai.data;

import commonj.sdo.DataObject;
import commonj.sdo.Type;

public abstract class AbstractDataObject implements DataObject {

	protected abstract DataObject getDataObject();
	
	@Override
	public Type getType() {
		return getDataObject().getType();
	}

}
