package com.renribex.framework.processor.condition;

import com.dc.eai.data.CompositeData;
import com.dc.expr.CompositeDataExprData;

/**
 * Expression data for conditions on one message: paths start at a member of the message, e.g.
 * "SYS_HEAD.SERVICE_CODE".
 */
public class ConditionExprData extends CompositeDataExprData
{
	public ConditionExprData(CompositeData data)
	{
		super(data);
	}
}
