/*
 * Holds the pass or fail outcome of one validation, fixed when it is constructed.
 */
package com.renribex.framework.validity;

/**
 * 数据校验结果
 */
public class ValidateResult
{
	/** 校验是否通过 */
	private boolean validateResultStatus;

	public ValidateResult(boolean validateResultStatus)
	{
		this.validateResultStatus = validateResultStatus;
	}

	public boolean isValidateResultStatus()
	{
		return validateResultStatus;
	}
}
