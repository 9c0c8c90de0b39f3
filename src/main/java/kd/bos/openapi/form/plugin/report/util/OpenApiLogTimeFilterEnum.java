/*
 * Defines a fixed string code for each log time-range choice; getCode returns the code for the
 * chosen constant.
 */
package kd.bos.openapi.form.plugin.report.util;

public enum OpenApiLogTimeFilterEnum {
	/**
	 * 今天
	 */
	TODAY("13"),
	/**
	 * 本周
	 */
	THISWEEK("10"),
	/**
	 * 近一月
	 */
	PAST_MONTH("51"),
	/**
	 * 近三月
	 */
	PAST_THREE_MONTH("24");
	private String code;

	private OpenApiLogTimeFilterEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
