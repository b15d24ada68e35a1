/*
 * Declares the calls a host makes on a test engine. The tests drive them in this order:
 * setup4test, executeTest, repeated polling of checkStatus2, the report and KPI getters and
 * isTestFinish, then teardown4test.
 */
package com.evrerel.http;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * 测试引擎调用能力的接口：配置、执行、停止、轮询结果和结束
 */
public interface CapacityInterface {

	public String setup4test(Context context, Bundle bundle);

	public void executeTest();

	public void stopTask();

	public List<String> checkStatus2();

	public boolean isTestFinish();

	public void teardown4test();

	public List<String> obtainDetailReportInfo();

	public List<String> obtainSummaryReportInfo();

	public String obtainSectionKPI();

	public String obtainFinalKPI();

	public String obtainProgressKPI();
}
